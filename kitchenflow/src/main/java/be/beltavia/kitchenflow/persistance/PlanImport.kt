package be.beltavia.kitchenflow.persistance

/**
 * Ce qu'un fichier d'échange propose, confronté au catalogue local.
 *
 * Le plan se construit avec [de] sans rien écrire ; seul [appliquer] touche
 * au dépôt.
 */
class PlanImport private constructor(
    val plats: List<LignePlat>,
    val menus: List<LigneMenu>,
    private val idsPlatsLocaux: Set<String>,
) {
    /** Un menu n'est possible que si chacun de ses plats est coché ou existe déjà localement. */
    fun menuPossible(ligne: LigneMenu, platsChoisis: Set<String>): Boolean =
        platManquant(ligne, platsChoisis) == null

    /** Le premier plat du menu qui n'est ni coché ni déjà présent localement. */
    fun platManquant(ligne: LigneMenu, platsChoisis: Set<String>): String? = ligne.menu.plats
        .firstOrNull { it.id !in platsChoisis && it.id !in idsPlatsLocaux }
        ?.nom

    /**
     * Écraser respecte le choix de l'utilisateur : ce qu'il a décoché ne
     * touche pas au catalogue.
     */
    fun appliquer(platsChoisis: Set<String>, menusChoisis: Set<String>, depot: DepotKitchenFlow) {
        // Un plat refusé ne peut pas être coché.
        val posees = plats.filter { it.plat.id in platsChoisis }
        // Checked before any write, so a refused dish leaves the store untouched.
        posees.firstOrNull { it.situation == SituationPlat.REFUSE }?.let {
            throw IllegalArgumentException("un plat refuse est coche : '${it.plat.nom}'")
        }
        posees.forEach { depot.enregistrerPlat(it.plat) }
        // Un menu ne vit pas sans ses plats : on ne pose que si chacun existe
        // déjà dans le catalogue (local ou juste importé).
        val auCatalogue = idsPlatsLocaux + posees.map { it.plat.id }
        menus.filter { it.menu.id in menusChoisis }.forEach { ligne ->
            val orphelins = ligne.menu.plats.filter { it.id !in auCatalogue }
            // A failing menu throws after the chosen dishes and earlier menus are already saved.
            require(orphelins.isEmpty()) {
                "menu '${ligne.menu.nom}' : plat(s) hors catalogue : ${orphelins.map { it.id }}"
            }
            depot.enregistrerMenu(ligne.menu)
        }
    }

    companion object {
        fun de(texte: String, depot: DepotKitchenFlow): PlanImport {
            val contenu = lireEchange(texte)
            val locaux = depot.plats()
            val localParId = locaux.associateBy { it.id }
            val locauxParNom = locaux.groupBy { it.nom }
            val menusLocaux = depot.menus().associateBy { it.id }

            val lignesPlat = contenu.plats.map { plat ->
                when {
                    // An id match wins over a name match, and a name duplicate points to the first
                    // local dish with that name.
                    localParId[plat.id] != null ->
                        LignePlat(plat, SituationPlat.REMPLACEMENT, localParId[plat.id])
                    locauxParNom[plat.nom] != null ->
                        LignePlat(plat, SituationPlat.DOUBLON_DE_NOM, locauxParNom[plat.nom]!!.first())
                    else -> LignePlat(plat, SituationPlat.AJOUT)
                }
            }

            // Une étape appartient à un seul plat : si une même identité
            // d'étape apparaît dans plusieurs plats, les plats importés qui la
            // portent sont refusés. Les plats locaux remplacés ne comptent pas.
            val remplaces = lignesPlat
                .filter { it.situation == SituationPlat.REMPLACEMENT }
                .map { it.plat.id }
                .toSet()
            // Local owners are listed before imported ones, so the cited owner is a local dish
            // whenever one holds the step. Example: local A and imported B both hold step e1, so B
            // is refused citing A. If B has A's id, A is skipped and nothing collides.
            val proprietaires = HashMap<String, MutableList<String>>()
            locaux.filter { it.id !in remplaces }.forEach { plat ->
                plat.etapes.forEach { etape ->
                    proprietaires.getOrPut(etape.id) { mutableListOf() }
                        .add("le plat local '${plat.nom}'")
                }
            }
            // A step id repeated inside a single imported dish also makes that dish collide with
            // itself.
            contenu.plats.forEach { plat ->
                plat.etapes.forEach { etape ->
                    proprietaires.getOrPut(etape.id) { mutableListOf() }
                        .add("le plat importe '${plat.nom}'")
                }
            }
            // Chaque plat importé touché par une collision reçoit un motif qui
            // cite le premier propriétaire de l'étape.
            val motifs = proprietaires
                .filterValues { it.size > 1 }
                .flatMap { (etapeId, qui) ->
                    contenu.plats
                        .filter { importe -> importe.etapes.any { it.id == etapeId } }
                        .map { importe ->
                            val etape = importe.etapes.first { it.id == etapeId }
                            // toMap keeps the last pair for a repeated key, so a dish caught by
                            // several collisions shows the motive of the last collision, not the
                            // first.
                            importe.id to
                                "l'etape '${etape.nom}' ($etapeId) existe deja dans ${qui.first()}"
                        }
                }
                .toMap()

            val lignesFinales = lignesPlat.map { ligne ->
                motifs[ligne.plat.id]?.let { motif ->
                    LignePlat(ligne.plat, SituationPlat.REFUSE, motif = motif)
                } ?: ligne
            }

            // Menus are never refused here; a local menu with the same id is attached, or null.
            val lignesMenu = contenu.menus.map { LigneMenu(it, menusLocaux[it.id]) }

            return PlanImport(lignesFinales, lignesMenu, locaux.map { it.id }.toSet())
        }
    }
}
