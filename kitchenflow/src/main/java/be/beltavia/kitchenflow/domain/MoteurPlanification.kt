package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant

/**
 * Moteur pur de planification : aucune dépendance Android ni persistance.
 *
 * Le planning est calculé à rebours : chaque étape finit au début de ses suivantes, et les étapes
 * terminales finissent à l'heure de service de leur plat (heure de fin commune décalée de l'offset
 * du plat). Les tâches sont enchaînées selon un ordre unique du cuisinier, fixé par le planning
 * nominal, et les étapes déjà démarrées sont figées à leurs instants réels.
 */
object MoteurPlanification {

    /** Résout un ensemble de plats sur une heure de fin commune (identifiants de plats uniques). */
    fun planifier(
        plats: List<Plat>,
        heureCible: Instant,
        maintenant: Instant,
        etatsReels: Map<String, EtapeReelle> = emptyMap(),
        instantProjection: Instant = maintenant,
    ): ResultatPlanning {
        require(plats.isNotEmpty()) { "au moins un plat est requis" }
        // Dishes, steps and plans are all keyed by id in maps, so a duplicate id would overwrite
        // another entry instead of failing.
        require(plats.map(Plat::id).toSet().size == plats.size) { "identifiants de plats dupliques" }
        val idsEtapes = plats.flatMap { it.etapes }.map(Etape::id)
        require(idsEtapes.toSet().size == idsEtapes.size) { "identifiants d'etapes dupliques entre plats" }
        // One ceiling is computed from every dish and shared by both passes, so the nominal and
        // current sweeps use the same window.
        val plafond = envergure(plats)

        // 1) Passage nominal : sans projection ni état réel. Il sert de référence pour la dérive
        //    et fixe l'ordre du cuisinier.
        val nominal = resoudre(plats, heureCible, instantProjection = null, emptyMap(), plafond)

        // 2) Passage courant : états réels et projection, avec l'ordre nominal du cuisinier.
        val courant = resoudre(plats, heureCible, instantProjection, etatsReels, plafond, nominal.cuisinier)

        // The nominal plans carry no real state and serve only to measure each step's drift.
        return construireResultat(plats, heureCible, maintenant, etatsReels, courant, nominal)
    }

    /**
     * Planifie à rebours depuis l'heure cible, puis repousse l'heure de fin tant qu'un plat ne peut
     * pas finir son travail restant à temps (au plus [MAX_ITERATIONS] décalages).
     */
    private fun resoudre(
        plats: List<Plat>,
        heureCible: Instant,
        instantProjection: Instant?,
        etatsReels: Map<String, EtapeReelle>,
        plafond: Duration,
        cuisinierFixe: Cuisinier? = null,
    ): Plans {
        var tFin = heureCible
        var parPlat: Map<String, PlatPlanifie> = emptyMap()
        var apresTache: Map<String, String> = emptyMap()
        var iterations = 0
        // Real gestures are rounded once, on the first sweep. Later sweeps reuse the rounded
        // instants so they are not snapped again against a plan that has since moved.
        var derniersGestes = etatsReels
        var premierTour = true
        // Projection reference, captured on the first sweep only and kept across end-time shifts.
        var reference: Instant? = null
        // Sans ordre imposé, un premier balayage sans cuisinier sert à ordonner les tâches.
        val cuisinier = cuisinierFixe ?: ordreDuCuisinier(
            plats,
            balayer(plats, tFin, tFin.minus(plafond), instantProjection, etatsReels, null).parPlat,
        )

        while (true) {
            // Tolerance rounding is on only for the first sweep; later sweeps pass false and keep
            // real instants unchanged.
            val seuil = tFin.minus(plafond)
            val rendu = balayer(plats, tFin, seuil, instantProjection, derniersGestes, cuisinier, premierTour)
            parPlat = rendu.parPlat
            apresTache = rendu.apresTache
            if (premierTour) {
                derniersGestes = rendu.gestesArrondis ?: derniersGestes
                reference = rendu.reference
                premierTour = false
            }
            // The fold starts at the target, so the required end is never earlier than heureCible.
            // Each dish needs tFin = effective finish minus its offset: a finish at 19:40 with an
            // offset of +10 min requires 19:30.
            val tFinNecessaire = plats.fold(heureCible) { tFinPartiel, plat ->
                val finPlan = parPlat.getValue(plat.id).fins.max()
                // Plus long chemin de travail restant, en tenant compte des étapes déjà démarrées.
                val restant = if (instantProjection == null) Duration.ZERO
                else dureeRestante(plat, parPlat.getValue(plat.id), etatsReels, instantProjection)
                // Remaining work is positive only when a projection instant exists, and the first
                // sweep then set the reference from it. With 25 min remaining from a reference of
                // 19:10, the dish cannot finish before 19:35.
                val finEffective = when {
                    restant.estPositive ->
                        maxOf(finPlan, reference!!.plus(restant))
                    else -> finPlan
                }
                maxOf(tFinPartiel, finEffective.minus(plat.offset))
            }
            // Stops once no dish needs a later end. After MAX_ITERATIONS shifts the last end is
            // returned even if a dish still runs late.
            if (!tFinNecessaire.isAfter(tFin) || iterations >= MAX_ITERATIONS) {
                return Plans(tFin, parPlat, apresTache, cuisinier)
            }
            tFin = tFinNecessaire
            iterations++
        }
    }

    /**
     * Plafond de la fenêtre de planification : la plus longue durée totale d'un plat, ou la somme
     * des durées des tâches si elle est plus grande, les tâches étant faites l'une après l'autre.
     */
    fun envergure(plats: List<Plat>): Duration {
        val plusLarge = plats.maxOf(Plat::dureeTotale)
        val sommeDesTaches = plats.flatMap { it.etapes }
            .filter(Etape::tache)
            .map(Etape::duree)
            .fold(Duration.ZERO, Duration::plus)
        // Dishes of 60 and 45 min with tasks of 20, 30 and 25 min give 75 min, since the cook does
        // tasks one at a time.
        return maxOf(plusLarge, sommeDesTaches)
    }

    /**
     * Plus long chemin restant d'un plat à l'instant [projection]. Une étape terminée ne compte plus,
     * une étape démarrée compte pour son reliquat, une étape non démarrée pour sa durée complète.
     */
    private fun dureeRestante(
        plat: Plat,
        plan: PlatPlanifie,
        etatsReels: Map<String, EtapeReelle>,
        projection: Instant,
    ): Duration {
        val indexParId = plat.etapes.withIndex().associate { (i, s) -> s.id to i }
        return plat.plusLongChemin { etape ->
            val reel = etatsReels[etape.id]
            when {
                // A finished step adds nothing, whatever its planned times.
                reel?.finReelle != null -> Duration.ZERO
                reel != null -> {
                    // For a started step the planned start is its rounded real start. A 30 min
                    // step started at 18:00 with projection at 18:12 leaves 18 min; a projection
                    // before the start leaves the full 30.
                    val ecoule = Duration.between(plan.debuts[indexParId.getValue(etape.id)], projection)
                    // Temps déjà écoulé depuis le début prévu de l'étape
                    if (ecoule.isNegative) etape.duree else (etape.duree.minus(ecoule)).coerceAtLeast(Duration.ZERO)
                }
                else -> etape.duree
            }
        }
    }

    /**
     * Établit l'ordre du cuisinier à partir du planning ([plans]) : les tâches de tous les plats sont
     * enchaînées en une seule suite. Renvoie `null` s'il y a moins de deux tâches.
     */
    private fun ordreDuCuisinier(
        plats: List<Plat>,
        plans: Map<String, PlatPlanifie>,
    ): Cuisinier? {
        data class Tache(
            val id: String,
            val plat: Plat,
            val duree: Duration,
            val fin: Instant,
            val rang: Int,
        )

        // Ends come from the given plans, so the order depends on the sweep they were taken from.
        // A free service transition ranks as Long.MAX_VALUE minutes, so among equal ends its tasks
        // come first.
        val taches = plats.flatMap { plat ->
            val plan = plans.getValue(plat.id)
            plat.etapes.withIndex()
                .filter { (_, etape) -> etape.tache }
                .map { (i, etape) -> Tache(etape.id, plat, etape.duree, plan.fins[i], i) }
        }
        // A single task has no neighbour, so no chain is built.
        if (taches.size < 2) return null

        // Fin prévue la plus tôt d'abord, puis plat au budget le plus large, tâche la plus longue,
        // nom du plat et rang dans le plat.
        val ordonnees = taches.sortedWith(
            compareBy<Tache> { it.fin }
                .thenByDescending { margeDeService(it.plat) }
                .thenByDescending { it.duree }
                .thenBy { it.plat.nom }
                .thenBy { it.rang },
        )
        // Consecutive pairs form one chain. suivante and precedente are inverses; the last task
        // has no entry in suivante and the first none in precedente.
        val paires = ordonnees.zipWithNext()
        return Cuisinier(
            suivante = paires.associate { (courante, suivant) -> courante.id to suivant.id },
            precedente = paires.associate { (courante, suivant) -> suivant.id to courante.id },
        )
    }

    /** Marge en minutes permise par la transition de service du plat. */
    private fun margeDeService(plat: Plat): Long =
        when (val service = plat.transitionService) {
            is Transition.Strict -> 0L
            is Transition.FlottantBorne -> service.margeMax.toMinutes()
            is Transition.FlottantLibre -> Long.MAX_VALUE
        }

    /** Heure de service du plat : l'heure de fin décalée de son offset. */
    private fun ancre(plat: Plat, tFin: Instant): Instant = tFin.plus(plat.offset)

    private class Plans(
        val tFin: Instant,
        val parPlat: Map<String, PlatPlanifie>,
        val apresTache: Map<String, String> = emptyMap(),
        val cuisinier: Cuisinier? = null,
    )

    private class Balayage(
        val parPlat: Map<String, PlatPlanifie>,
        val apresTache: Map<String, String> = emptyMap(),
        val reference: Instant? = null,
        val gestesArrondis: Map<String, EtapeReelle>? = null,
    )

    private class PlatPlanifie(
        val debuts: List<Instant>,
        val fins: List<Instant>,
    )

    class Cuisinier(
        val suivante: Map<String, String>,
        val precedente: Map<String, String>,
    )

    /**
     * Calcule à rebours les débuts et fins de chaque étape depuis l'heure de service de chaque plat,
     * fige les étapes déjà démarrées à leurs instants réels, puis repousse les étapes non démarrées
     * derrière la fin de leurs prédécesseurs.
     */
    private fun balayer(
        plats: List<Plat>,
        tFin: Instant,
        seuil: Instant,
        instantProjection: Instant?,
        etatsReels: Map<String, EtapeReelle>,
        cuisinier: Cuisinier?,
        // Arrondit les instants réels à l'instant prévu dans la tolérance de l'étape.
        collerOptimal: Boolean = true,
    ): Balayage {
        val etapeParId = plats.flatMap { it.etapes }.associateBy { it.id }
        val platDe = HashMap<String, Plat>()
        plats.forEach { plat -> plat.etapes.forEach { etape -> platDe[etape.id] = plat } }

        // Ordre topologique : chaque étape précède ses suivantes.
        val ordre = ArrayDeque<Etape>()
        val vues = mutableSetOf<String>()

        // Parcours en profondeur : une étape est placée en tête après toutes ses suivantes.
        fun parcourir(etape: Etape) {
            // The visited set stops repeated visits, including through cook links between dishes.
            if (!vues.add(etape.id)) return
            suivantesDe(platDe, cuisinier, etatsReels, etapeParId, etape).forEach { parcourir(it) }
            // A step is placed at the head only after all its successors, so ordre lists every
            // step before the steps that follow it.
            ordre.addFirst(etape)
        }
        plats.forEach { plat -> plat.etapes.forEach(::parcourir) }

        val debuts = mutableMapOf<String, Instant>()
        val fins = mutableMapOf<String, Instant>()
        // Instants réels saisis et instants retenus après arrondi : (instant saisi, instant retenu).
        val gestes = mutableListOf<Pair<Instant, Instant>>()

        fun figerAuReel(etape: Etape, reel: EtapeReelle, debutPlan: Instant) {
            val tolerance = if (collerOptimal) etape.tolerance ?: Duration.ZERO else Duration.ZERO
            // A real instant is snapped back to the planned one only when it is late by at most
            // the tolerance. With a planned 18:00 and a tolerance of 5 min, 18:03 becomes 18:00,
            // while 18:07 and 17:58 stay. With zero tolerance nothing is snapped.
            fun arrondi(reel: Instant, juste: Instant) =
                if (reel.isAfter(juste) && !reel.isAfter(juste.plus(tolerance))) juste else reel
            val debutJuste = arrondi(reel.debutReelle, debutPlan)
            // Without a real end the step is assumed to run its full duration from the retained
            // start.
            val finJuste = arrondi(reel.finReelle ?: debutJuste.plus(etape.duree), debutJuste.plus(etape.duree))
            // Pairs are kept so the projection reference can map an entered instant to its
            // retained one.
            gestes += reel.debutReelle to debutJuste
            if (reel.finReelle != null) gestes += reel.finReelle to finJuste
            debuts[etape.id] = debutJuste
            fins[etape.id] = finJuste
        }

        // The reversed order handles successors first, so their starts already exist when a step's
        // end is taken from them.
        for (etape in ordre.asReversed()) {
            val plat = platDe.getValue(etape.id)
            val suivantes = suivantesDe(platDe, cuisinier, etatsReels, etapeParId, etape)
            // A non-terminal step ends at the earliest start among its successors, including the
            // next cook task when that one has not started.
            val fin = if (suivantes.isEmpty()) ancre(plat, tFin) // Étape terminale : finit à l'heure de service.
            else suivantes.minOf { debuts.getValue(it.id) }
            val debutPlan = fin.minus(etape.duree)
            val reel = etatsReels[etape.id]
            when {
                reel?.debutReelle != null -> // Étape démarrée : ses instants réels priment.
                    figerAuReel(etape, reel, debutPlan)
                else -> { debuts[etape.id] = debutPlan; fins[etape.id] = fin }
            }
        }

        // Passe avant : une étape non démarrée ne commence pas avant la fin de ses prédécesseurs,
        // dans le plat comme dans l'ordre du cuisinier.
        for (etape in ordre) {
            // Started steps keep their real instants, and only steps not yet started are pushed
            // forward. The cook predecessor counts even if it has started.
            if (etatsReels[etape.id]?.debutReelle != null) continue
            val plat = platDe.getValue(etape.id)
            val precedente = cuisinier?.precedente?.get(etape.id)?.let { etapeParId.getValue(it) }
            val entree = (plat.etapesQuiPrecedent(etape) + listOfNotNull(precedente))
                .mapNotNull { fins[it.id] }.maxOrNull()
            if (entree != null && debuts.getValue(etape.id).isBefore(entree)) {
                debuts[etape.id] = entree
                fins[etape.id] = entree.plus(etape.duree)
            }
        }

        // Tâches qui commencent exactement à la fin de la tâche précédente du cuisinier.
        val apresTache = cuisinier?.precedente.orEmpty().filterKeys { id -> debuts.getValue(id) == fins.getValue(cuisinier!!.precedente[id]!!) }

        // Repère de projection : le plus tardif des instants retenus pour les gestes saisis à
        // l'instant de projection, sinon la projection elle-même.
        val reference = instantProjection?.let { projection ->
            gestes.filter { it.first == projection }.maxOfOrNull { it.second } ?: projection
        }
        // Every step has a start and an end here, since the backward loop set each one.
        val plans = plats.associate { plat ->
            plat.id to PlatPlanifie(
                plat.etapes.map { debuts.getValue(it.id) },
                plat.etapes.map { fins.getValue(it.id) },
            )
        }
        // Null when rounding is off tells resoudre to keep its previous gestures.
        val gestesArrondis = if (!collerOptimal) null else etatsReels.mapValues { (id, reel) ->
            EtapeReelle(
                debuts.getValue(id),
                reel.finReelle?.let { fins.getValue(id) },
            )
        }
        return Balayage(plans, apresTache, reference, gestesArrondis)
    }

    /**
     * Étapes suivantes d'une étape dans son plat, plus la tâche suivante du cuisinier tant que
     * celle-ci n'a pas démarré.
     */
    private fun suivantesDe(
        platDe: HashMap<String, Plat>,
        cuisinier: Cuisinier?,
        etatsReels: Map<String, EtapeReelle>,
        etapeParId: Map<String, Etape>,
        etape: Etape,
    ): List<Etape> {
        val plat = platDe.getValue(etape.id)
        // A cook successor that has already started adds no constraint.
        val suivanteDuCuisinier = cuisinier?.suivante?.get(etape.id)?.takeIf { etatsReels[it]?.debutReelle == null }?.let(etapeParId::getValue)
        return plat.etapesQuiSuivent(etape) + listOfNotNull(suivanteDuCuisinier)
    }

    private fun construireResultat(
        plats: List<Plat>,
        heureCible: Instant,
        maintenant: Instant,
        etatsReels: Map<String, EtapeReelle>,
        courant: Plans,
        nominal: Plans,
    ): ResultatPlanning {
        val tFin = courant.tFin
        val instances = mutableListOf<InstanceEtape>()
        plats.forEach { plat ->
            val plan = courant.parPlat.getValue(plat.id)
            val nominalPlat = nominal.parPlat.getValue(plat.id)
            val tService = tFin.plus(plat.offset) // Heure de service du plat.
            val critique = cheminCritique(plat)
            val etapes = plat.etapes
            val indexParId = etapes.withIndex().associate { (i, e) -> e.id to i }
            val terminale = plat.chaine.last().id
            etapes.forEachIndexed { i, etape ->
                val reel = etatsReels[etape.id]
                val debutPrevue = plan.debuts[i]
                val finPrevue = plan.fins[i]
                val debutReelle = reel?.debutReelle
                val finReelle = reel?.finReelle
                // Fin la plus tardive des étapes précédentes : réelle si saisie, sinon prévue.
                val entreePrevue = plat.etapesQuiPrecedent(etape).map { p ->
                    val pReel = etatsReels[p.id]
                    pReel?.finReelle ?: plan.fins[indexParId.getValue(p.id)]
                }.maxOrNull()
                // Positive drift means the step now starts later than in the nominal plan: nominal
                // 18:00 and current 18:10 give +10 min.
                val derive = Duration.between(nominalPlat.debuts[i], debutPrevue)
                // The checks run in order, so a real end wins over a real start, and lateness
                // applies only to steps with neither.
                val etat = when {
                    finReelle != null -> EtatEtape.TERMINEE
                    debutReelle != null -> EtatEtape.EN_COURS
                    maintenant.isAfter(debutPrevue) -> EtatEtape.EN_RETARD
                    else -> EtatEtape.A_VENIR
                }
                var aPartirDe: Instant? = null
                var echeanceEntrante: Instant? = null
                val alertes = mutableSetOf<AlerteEtape>()
                val entreeEtape = plat.transitionEntrante(etape)
                if (entreeEtape != null) {
                    aPartirDe = entreePrevue
                    when (entreeEtape) {
                        is Transition.Strict -> echeanceEntrante = entreePrevue
                        is Transition.FlottantLibre -> echeanceEntrante = null
                        is Transition.FlottantBorne -> {
                            // The deadline is the entry time plus margeMax. A real start after it
                            // raises the alert, or the current time when the step has not started.
                            val echeance = entreePrevue!!.plus(entreeEtape.margeMax)
                            echeanceEntrante = echeance
                            // Dépassement d'échéance.
                            if ((debutReelle ?: maintenant).isAfter(echeance)) alertes += AlerteEtape.FENETRE_DEPASSEE
                        }
                    }
                }
                // Étape en retard qui attend encore la fin d'une autre étape.
                if (debutReelle == null && finReelle == null && maintenant.isAfter(debutPrevue)) {
                    if (plat.etapesAttendues(etape).any { etatsReels[it.id]?.finReelle == null }) {
                        alertes += AlerteEtape.RENDEZ_VOUS_EN_ATTENTE
                    }
                }
                var servirApres: Instant? = null
                var servirAvant: Instant? = null
                if (etape.id == terminale) {
                    servirAvant = tService
                    when (val service = plat.transitionService) {
                        is Transition.Strict -> servirApres = tService
                        is Transition.FlottantLibre -> servirApres = null
                        is Transition.FlottantBorne -> {
                            // The floor is service minus the margin: service at 20:00 with 15 min
                            // gives 19:45, and a real end before it counts as too early.
                            val plancher = tService.minus(service.margeMax)
                            servirApres = plancher
                            if (finReelle?.isBefore(plancher) == true) alertes += AlerteEtape.AVANCE_EXCESSIVE
                        }
                    }
                }
                instances += InstanceEtape(
                    plat.id, plat.nom, etape.id, etape.nom,
                    etape.instructions, etape.duree, etape.alarmeDebut,
                    etape.alarmeFin, i, etape.id == terminale,
                    etape.parallele, etape.attendFinDe, debutPrevue,
                    finPrevue, debutReelle, finReelle,
                    aPartirDe, echeanceEntrante,
                    servirApres, servirAvant, entreeEtape?.type,
                    critique[i], etat, alertes,
                    derive, etape.tache,
                    courant.apresTache[etape.id],
                )
            }
        }
        // Sorted by planned start first; dish name and position break ties.
        instances.sortWith(compareBy({ it.heureDebutPrevue }, { it.platNom }, { it.position }))
        return ResultatPlanning(heureCible, tFin, instances)
    }

    /**
     * Marque critiques les étapes contraintes par une transition stricte, ou liées à une autre étape
     * par une attente de fin (attendante ou attendue).
     */
    private fun cheminCritique(plat: Plat): BooleanArray {
        val etapes = plat.etapes
        // Steps that any step of the dish waits on are critical too.
        val attendues = etapes.flatMap(Etape::attendFinDe).toSet()
        val terminale = plat.chaine.last().id
        return BooleanArray(etapes.size) { i ->
            val etape = etapes[i]
            val entreeStricte = plat.transitionEntrante(etape) is Transition.Strict
            val sortieStricte = etape.transitionSuivante is Transition.Strict ||
                (etape.id == terminale && plat.transitionService is Transition.Strict)
            entreeStricte || sortieStricte || etape.attendFinDe.isNotEmpty() || etape.id in attendues
        }
    }

    /** Nombre maximal de décalages de l'heure de fin. */
    private const val MAX_ITERATIONS = 32
}
