package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant

/**
 * Un plat, composé d'une chaîne d'étapes reliées par leurs transitions.
 *
 * La chaîne est portée par les étapes : [etapes] est ordonnée et les
 * transitions voyagent avec elles. Une étape [en parallèle][Etape.parallele]
 * n'appartient pas à la chaîne principale.
 *
 * Contraintes vérifiées :
 * - une étape non parallèle porte une transition, sauf la finale dans la chaîne ;
 * - un rendez-vous ne vise qu'une étape existante, et une étape
 *   en parallèle doit être attendue par quelqu'un ;
 * - les rendez-vous ne forment pas de cycle — en particulier, une étape ne peut
 *   pas attendre une autre étape qui la suit dans la chaîne (elle attendrait sa
 *   propre fin, directe ou indirecte : blocage) ;
 * - l'offset est positif ou nul et les identifiants d'étape sont uniques.
 */
data class Plat(
    val id: String,
    val nom: String,
    val description: String? = null,
    val etapes: List<Etape>,
    val transitionService: Transition = Transition.Strict,
    val offset: Duration = Duration.ZERO,
    val dateCreation: Instant? = null,
    val dateModification: Instant? = null,
) {
    init {
        require(id.isNotBlank()) { "identifiant de plat vide" }
        require(nom.isNotBlank()) { "nom de plat vide" }
        require(etapes.isNotEmpty()) { "un plat doit comporter au moins une etape" }
        require(etapes.map { it.id }.toSet().size == etapes.size) {
            "identifiants d'etapes dupliques"
        }
        require(!offset.isNegative) { "offset negatif" }
        // The chain check runs first and guarantees that the chain is not empty.
        verifierLaChaine()
        verifierLesRendezVous()
    }

    /** Chaîne principale, dans l'ordre : étapes non parallèles. */
    val chaine: List<Etape> get() = etapes.filterNot { it.parallele }

    /** Durée du plus long chemin, selon la durée prévue de chaque étape. */
    val dureeTotale: Duration get() = plusLongChemin { it.duree }

    /**
     * Plus long chemin du graphe des étapes.
     *
     * Depuis chaque étape, on suit la suivante dans la chaîne et les étapes
     * qui attendent sa fin, en sommant les durées données par [dureeDe].
     * Les résultats intermédiaires sont mémorisés par identifiant d'étape.
     */
    fun plusLongChemin(dureeDe: (Etape) -> Duration): Duration {
        // Memoised by step id, so a step reached by several paths is computed once. The recursion
        // ends only because init has already rejected every cycle.
        val memo = mutableMapOf<String, Duration>()

        fun depuis(etape: Etape): Duration = memo.getOrPut(etape.id) {
            val suite = etapesQuiSuivent(etape).maxOfOrNull { depuis(it) } ?: Duration.ZERO
            dureeDe(etape) + suite
        }

        // Starts from every step, not only the head of the chain, because a parallel step has no
        // predecessor. Example: A(10) then B(5), with parallel P(20) awaited by B; from P 20+5=25,
        // from A 10+5=15, so the result is 25.
        return etapes.maxOf { depuis(it) }
    }

    /** Étapes qui suivent [etape] : la suivante dans la chaîne et celles qui attendent sa fin. */
    fun etapesQuiSuivent(etape: Etape): List<Etape> {
        val suiteChaine = if (etape.parallele) {
            null
        } else {
            chaine.getOrNull(chaine.indexOf(etape) + 1)
        }
        return listOfNotNull(suiteChaine) + etapesQuiAttendent(etape)
    }

    /** Étapes dont [etape] attend le résultat (le palier juste avant, et ses rendez-vous). */
    fun etapesQuiPrecedent(etape: Etape): List<Etape> {
        val rang = chaine.indexOf(etape)
        val precedent = if (etape.parallele || rang <= 0) null else chaine[rang - 1]
        return listOfNotNull(precedent) + etapesAttendues(etape)
    }

    /** Étapes qui attendent la fin de [etape]. */
    fun etapesQuiAttendent(etape: Etape): List<Etape> =
        etapes.filter { etape.id in it.attendFinDe }

    /** Étapes dont la fin conditionne [etape]. */
    fun etapesAttendues(etape: Etape): List<Etape> =
        etape.attendFinDe.mapNotNull { id -> etapes.firstOrNull { it.id == id } }

    /**
     * Transition qui fait entrer [etape] dans la chaîne, issue du palier juste
     * avant. `null` pour la première étape et pour les étapes en parallèle.
     */
    fun transitionEntrante(etape: Etape): Transition? {
        val rang = chaine.indexOf(etape)
        // A parallel step gives -1 and the first step gives 0; both get null.
        return if (rang > 0) chaine[rang - 1].transitionSuivante else null
    }

    /** Une étape de la chaîne porte une transition, sauf la finale. */
    private fun verifierLaChaine() {
        // Reached when every step is parallel. Throws the same exception type as require.
        val finale = chaine.lastOrNull()
            ?: throw IllegalArgumentException("un plat doit comporter au moins une etape dans la chaine")

        for (etape in etapes) {
            // Compares by id, which init has already checked to be unique.
            val doitAvoirUneTransition = !etape.parallele && etape.id != finale.id
            val aUneTransition = etape.transitionSuivante != null

            require(doitAvoirUneTransition == aUneTransition) {
                when {
                    doitAvoirUneTransition -> "transition sortante manquante sur l'etape '${etape.nom}'"
                    else -> "transition sortante en trop sur l'etape '${etape.nom}'"
                }
            }
        }
    }

    private fun verifierLesRendezVous() {
        val ids = etapes.map { it.id }.toSet()

        // Les rendez-vous visent une étape existante...
        for (etape in etapes) {
            for (attendu in etape.attendFinDe) {
                require(attendu in ids) { "rendez-vous de '${etape.nom}' vers une etape inconnue : '$attendu'" }
            }
        }

        // ...et une étape en parallèle est forcément attendue par quelqu'un.
        val attendues = etapes.flatMap { it.attendFinDe }.toSet()
        val orphelines = etapes.filter { it.parallele && it.id !in attendues }.map { it.nom }
        require(orphelines.isEmpty()) { "etape en parallele que personne n'attend : $orphelines" }

        // Un rendez-vous ne peut pas viser une étape qui suit celle qui attend,
        // dans la chaîne : elle attendrait sa propre fin, directe ou indirecte.
        for (etape in etapes) {
            val rang = chaine.indexOf(etape)
            // Parallel steps have no rank in the chain; their cycles are caught by the full
            // traversal below.
            if (rang < 0) continue
            val suivantes = chaine.drop(rang + 1).associateBy { it.id }
            val fautif = etape.attendFinDe.firstOrNull { it in suivantes }
            require(fautif == null) {
                "rendez-vous formant un cycle : '${etape.nom}' attend " +
                    "'${suivantes[fautif]?.nom}', qui la suit dans la cha\u00eene"
            }
        }

        // Filet de sécurité : le graphe entier, parallèles comprises, est acyclique.
        val vues = mutableSetOf<String>()
        val enCours = mutableSetOf<String>()
        fun parcourir(etape: Etape) {
            // Checked before the path test, so a step reached again by a second, non-circular
            // route is not reported as a cycle.
            if (etape.id in vues) return
            // add returns false when the step is already on the current path, which means it was
            // reached from itself: a cycle.
            require(enCours.add(etape.id)) { "rendez-vous formant un cycle autour de '${etape.nom}'" }
            etapesQuiSuivent(etape).forEach { parcourir(it) }
            // Leaves the current path before being marked as visited, so later traversals treat it
            // as finished rather than as a cycle.
            enCours -= etape.id
            vues += etape.id
        }
        etapes.forEach { parcourir(it) }
    }

    /**
     * Duplique le plat : mêmes étapes, mais identifiants, nom propre, et dates
     * de création/modification fixées à [maintenant].
     *
     * Les identifiants des étapes sont renouvelés et les rendez-vous suivent.
     */
    fun dupliquer(
        maintenant: Instant,
        nouveauNom: String = "$nom (copie)",
        nouvelId: String = Identifiants.generer(nouveauNom),
        nouvelIdEtape: (Etape) -> String = { Identifiants.generer(it.nom) },
    ): Plat {
        // Every new id is built before any step is copied, so each attendFinDe entry can be
        // translated. getValue cannot miss, because init guaranteed that every awaited id exists.
        val nouveauxIds = etapes.associate { it.id to nouvelIdEtape(it) }

        // copy() runs init again, so duplicate ids returned by nouvelIdEtape are rejected there.
        return copy(
            id = nouvelId,
            nom = nouveauNom,
            etapes = etapes.map { etape ->
                etape.copy(
                    id = nouveauxIds.getValue(etape.id),
                    attendFinDe = etape.attendFinDe.map(nouveauxIds::getValue),
                )
            },
            dateCreation = maintenant,
            dateModification = maintenant,
        )
    }
}
