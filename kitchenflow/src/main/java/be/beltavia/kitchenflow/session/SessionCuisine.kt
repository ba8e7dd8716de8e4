package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Etape
import be.beltavia.kitchenflow.domain.EtapeReelle
import be.beltavia.kitchenflow.domain.EtatMenu
import be.beltavia.kitchenflow.domain.InstanceEtape
import be.beltavia.kitchenflow.domain.Menu
import be.beltavia.kitchenflow.domain.MoteurPlanification
import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.domain.ResultatPlanning
import be.beltavia.kitchenflow.persistance.Parametres
import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * Une session de cuisine : le menu en cours + les réglages du moment.
 *
 * Elle porte la liste des plats et l'heure cible (la date de service), elle
 * *possède* un [Menu] et le laisse arrêté/relancé à volonté. Les instantanés de
 * planification ([planAffiche], [instantane]…) sont des vues calculées à la
 * demande, jamais des copies stockées qui divergeraient.
 *
 * 1 *Alarme* : arme ou désarme un *signal horaire* ([MomentAlarme.DEBUT] pour le
 *   rappel de préparation, [MomentAlarme.FIN] pour le minuteur métier) que
 *   [alarmesEchues] restitue.
 * 2 *Temps réel* : [demarrer] et [terminer] traduisent chaque action de l'utilisateur
 *   en *fait accompli*.
 * 3 *Étapes amont* : [cloreLesEtapesAmont] termine d'office les étapes qui
 *   précèdent une étape dès qu'elle démarre, si le réglage le demande.
 *
 * @param menuInitial Le menu accueillant la session.
 * @param maintenant Le moment courant, sert à cadrer la cible par défaut si
 *   le menu n'en porte pas encore.
 */
class SessionCuisine(
    menuInitial: Menu,
    maintenant: Instant,
    /** Les réglages du moment : tolérance de retard, terminaison en chaîne. */
    private val parametres: Parametres = Parametres(),
) {

    /** Le menu tenu par la session, remplacé à chaque modification. */
    private var menuInterne: Menu = ouvrir(menuInitial)

    /**
     * L'heure cible de service, pivot du planning. Hors de [menuInterne] :
     * [instantane] la reporte dans le menu.
     */
    var heureCible: Instant = menuInterne.heureCible
        ?: cibleParDefaut(maintenant, platsCuisines(menuInterne.plats))
        private set

    /**
     * Vrai si le suiveur guide les actions. À l'ouverture, repris d'un menu
     * en cours (à défaut d'indication, vrai s'il porte des faits réels).
     */
    var enMarche: Boolean = menuInitial.etat == EtatMenu.EN_COURS
            && (menuInitial.enMarche ?: menuInitial.etapesReelles.isNotEmpty())
        private set

    /**
     * Les alarmes déjà notifiées, par clé `etapeId:moment` : une alarme
     * réarmée devient notifiable à nouveau.
     */
    private val alarmesNotifiees = HashSet<String>()

    /**
     * Les alarmes (clé `etapeId:moment`) dues à la dernière évaluation de
     * [alarmesEchues].
     */
    private val minuteriesEnSonnerie = HashSet<String>()

    /** Les alarmes dues au dernier [alarmesEchues]. */
    private var enSonnerie: List<AlarmeEcue> = emptyList()

    /**
     * Vrai si l'utilisateur a acquitté ([acquitterLaSonnerie]) la sonnerie.
     * Seule une nouvelle alarme échue la relance.
     */
    private var sonnerieAcquittee = false

    /** L'instant de la dernière évaluation d'alarmes, pour détecter le *franchissement*. */
    private var instantEvaluation: Instant? = null

    /** Appelée à chaque changement de la session. */
    var surChangement: ((ChangementSession) -> Unit)? = null

    /**
     * Le dernier moment où la cuisine a bougé. Nourri par [demarrer],
     * [terminer], [jouer] et [changerHeureCible].
     */
    var dernierEvenement: Instant = dernierEvenementDe(menuInitial, maintenant)
        private set

    /** Les plats du menu, lecture seule. */
    val plats: List<Plat> get() = menuInterne.plats

    /** Le nom donné au menu, lecture seule. */
    val nomDuMenu: String get() = menuInterne.nom

    /**
     * Les faits réels des étapes, lecture seule. Seuls comptent ceux des étapes des plats encore
     * servis : une étape retirée de son plat ne garde pas sa trace dans le planning.
     */
    val etatsReels: Map<String, EtapeReelle>
        get() = menuInterne.etapesReelles.filterKeys { id -> plats.any { p -> p.etapes.any { it.id == id } } }

    /**
     * Les plats portés à la durée ajustée lorsqu'un ajustement existe : c'est la forme
     * qu'affichent l'aperçu, le planning et le suiveur. Sans ajustement,
     * les plats du menu sont rendus tels quels.
     *
     * Elle porte aussi la *tolérance de retard* ([Etape.tolerance]) depuis le
     * réglage si l'étape n'a pas la sienne. Les étapes qui portent déjà la
     * leur la gardent (y compris `ZERO`).
     */
    private fun platsCuisines(catalogue: List<Plat> = menuInterne.plats): List<Plat> {
        // Adjustments always come from the held menu, even when catalogue comes from another one,
        // as in dernierEvenementDe.
        val ajustees = menuInterne.dureesAjustees
        return catalogue.map { plat ->
            val etapes = plat.etapes.map { etape ->
                var resultat = etape
                // The adjusted duration replaces the planned one before the tolerance is filled
                // in.
                ajustees[etape.id]?.let { resultat = resultat.copy(duree = it) }
                // Only a missing tolerance takes the default, and an explicit ZERO stays.
                if (resultat.tolerance == null) {
                    resultat = resultat.copy(tolerance = parametres.toleranceRetardDefaut)
                }
                resultat
            }
            // Returns the same instance when no step changed.
            if (etapes == plat.etapes) plat else plat.copy(etapes = etapes)
        }
    }

    /** L'heure de service proposée par défaut à partir de [maintenant]. */
    fun heureServiceProposee(maintenant: Instant): Instant = cibleParDefaut(maintenant, platsCuisines())

    /** La durée ajustée d'une étape, sinon null (voir [Menu.dureesAjustees]). */
    fun dureeAjustee(etapeId: String): Duration? = menuInterne.dureesAjustees[etapeId]

    /** La durée prévue au *plat*, avant tout ajustement (pour l'affichage « prévu »), ou null. */
    fun dureeDuPlat(etapeId: String): Duration? = menuInterne.plats
        .firstNotNullOfOrNull { plat -> plat.etapes.firstOrNull { it.id == etapeId }?.duree }

    /** Vrai si [etapeId] a une durée *ajustée* qui diffère du prévu au plat. */
    fun aUneDureeAjustee(etapeId: String): Boolean {
        val ajustee = dureeAjustee(etapeId) ?: return false
        // An adjustment equal to the planned duration counts as none.
        return ajustee != dureeDuPlat(etapeId)
    }

    /**
     * Fixe la durée ajustée de [etapeId] : planning et compte à rebours s'en
     * servent ensuite, et une durée égale au prévu efface l'ajustement.
     */
    fun ajusterDuree(etapeId: String, duree: Duration) {
        // Zero or negative durations throw IllegalArgumentException.
        require(!duree.isNegative && !duree.isZero) { "duree ajustee nulle ou negative" }
        // A step with an unknown id has no planned duration, so its adjustment is always stored.
        if (duree == dureeDuPlat(etapeId)) return retablirDuree(etapeId)
        majMenu(dureesAjustees = menuInterne.dureesAjustees + (etapeId to duree))
        rearmerLesAlarmesDeDebut()
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /** Supprime l'ajustement de durée d'une étape (retour au temps prévu au plat), sans effet s'il n'y en a pas. */
    fun retablirDuree(etapeId: String) {
        if (menuInterne.dureesAjustees[etapeId] == null) return
        majMenu(dureesAjustees = menuInterne.dureesAjustees - etapeId)
        rearmerLesAlarmesDeDebut()
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /** Le fait réel d'une étape, ou null s'il n'y en a pas. */
    fun etatDe(etapeId: String): EtapeReelle? = etatsReels[etapeId]

    /** Déplace l'heure cible : les prévisions se recalent dès le prochain instantané. */
    fun changerHeureCible(nouvelle: Instant, maintenant: Instant) {
        heureCible = nouvelle
        dernierEvenement = maintenant
        // Un déplacement de cible reconduit les prévisions, donc leurs alarmes de début.
        rearmerLesAlarmesDeDebut()
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /**
     * Marque une étape *commencée* à [a], après avoir terminé ses étapes amont
     * si le réglage le demande ([Parametres.terminerLesEtapesAmont]).
     *
     * @param etapeId L'étape commencée.
     * @param a L'heure du début.
     */
    fun demarrer(etapeId: String, a: Instant) {
        // Upstream steps are closed first, so their end time equals this start.
        cloreLesEtapesAmont(etapeId, a)
        // Replaces any previous fact, so restarting a finished step drops its end.
        majMenu(etapesReelles = etatsReels + (etapeId to EtapeReelle(a)))
        // Les alarmes de l'étape repartent de zéro.
        for (moment in MomentAlarme.entries) {
            alarmesNotifiees.remove(cle(etapeId, moment))
            minuteriesEnSonnerie.remove(cle(etapeId, moment))
        }
        dernierEvenement = a
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /**
     * Termine à [a] les étapes qui précèdent [etapeId] dans son plat et qui ont
     * commencé sans être terminées.
     *
     * Désactivée par [Parametres.terminerLesEtapesAmont].
     */
    private fun cloreLesEtapesAmont(etapeId: String, a: Instant) {
        if (!parametres.terminerLesEtapesAmont) return
        for (plat in platsCuisines(menuInterne.plats)) {
            val etape = plat.etapes.firstOrNull { it.id == etapeId } ?: continue
            for (amont in plat.etapesQuiPrecedent(etape)) {
                // Only steps that have a start and no end are closed, and never-started steps
                // (null fact) are left alone. terminer does not call cloreLesEtapesAmont, so
                // closing does not cascade further upstream.
                if (etatsReels[amont.id]?.terminee == false) terminer(amont.id, a)
            }
        }
    }

    /**
     * Marque une étape *terminée*.
     *
     * @param etapeId L'étape terminée.
     * @param a L'heure de fin ; sert aussi de début si l'étape n'en a pas.
     */
    fun terminer(etapeId: String, a: Instant) {
        // Keeps an existing start. Without one, the step gets zero length, with start and end both
        // at a.
        val debut = (etatsReels[etapeId]?.debutReelle) ?: a
        majMenu(etapesReelles = etatsReels + (etapeId to EtapeReelle(debut, a)))
        // Only the end alarm stops ringing. Its key stays in alarmesNotifiees, so it is not
        // notified again.
        minuteriesEnSonnerie.remove("$etapeId:${MomentAlarme.FIN}")
        dernierEvenement = a
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /**
     * Lance la marche : efface les faits réels et les alarmes notifiées, et
     * prend le début nominal comme dernier événement.
     *
     * @param maintenant L'instant courant.
     */
    fun jouer(maintenant: Instant) {
        // Clearing facts, notified alarms and the last evaluation together makes the run start
        // afresh.
        majMenu(etapesReelles = emptyMap())
        alarmesNotifiees.clear()
        minuteriesEnSonnerie.clear()
        instantEvaluation = null
        // Sets the live starting point one span of the dishes before now.
        dernierEvenement = debutNominal(maintenant)
        enMarche = true
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /**
     * Arrête le guidage sans toucher au planning : les étapes faites restent
     * faites et l'heure cible reste posée.
     */
    fun arreter() {
        // Notified alarms and the last evaluation instant are kept, and only jouer clears them
        // all.
        enMarche = false
        // Les minuteries s'éteignent avec le guidage.
        minuteriesEnSonnerie.clear()
        annoncer(ChangementSession.MenuModifie(instantane()))
    }

    /**
     * Arme ou désarme l'alarme de [moment] sur [etapeId]. Sans effet si aucune
     * étape ne porte cet identifiant.
     */
    fun armerAlarme(etapeId: String, moment: MomentAlarme, armee: Boolean) {
        // Only the first dish containing the id is changed.
        val plat = plats.firstOrNull { p -> p.etapes.any { it.id == etapeId } } ?: return
        val modifie = plat.copy(etapes = plat.etapes.map { et ->
            if (et.id != etapeId) et else when (moment) {
                MomentAlarme.DEBUT -> et.copy(alarmeDebut = armee)
                MomentAlarme.FIN -> et.copy(alarmeFin = armee)
            }
        })
        // The changed dish replaces the one with the same dish id.
        majMenu(plats = plats.map { if (it.id == modifie.id) modifie else it })
        // L'alarme redevient notifiable ; désarmée, elle cesse de sonner.
        alarmesNotifiees.remove("$etapeId:$moment")
        if (!armee) minuteriesEnSonnerie.remove("$etapeId:$moment")
        annoncer(ChangementSession.PlatModifie(modifie))
    }

    /**
     * Évalue les alarmes du plan affiché à [maintenant] : retient celles qui
     * sont dues ([sonneriesEnCours]) et renvoie celles à notifier maintenant.
     *
     * Un *début* n'est notifié qu'au franchissement de son heure depuis
     * l'évaluation précédente ; une *fin*, dès qu'elle est due. Chacune ne
     * l'est qu'une fois.
     *
     * @param maintenant L'instant d'évaluation
     */
    fun alarmesEchues(maintenant: Instant): List<AlarmeEcue> {
        // When stopped, the ringing set and the last evaluation instant are kept. sonne and
        // aDesMinuteriesEnSonnerie hide the set through enMarche.
        if (!enMarche) {
            enSonnerie = emptyList()
            return emptyList()
        }
        val precedent = instantEvaluation
        instantEvaluation = maintenant
        val echues = mutableListOf<AlarmeEcue>()
        val enJeu = mutableListOf<AlarmeEcue>()
        // Rebuilt from scratch on each evaluation, so removals made by terminer, armerAlarme or
        // arreter last only until the next call.
        minuteriesEnSonnerie.clear()
        for (e in planAffiche(maintenant).instances) {
            // Rappel de préparation : à l'horaire prévu, tant que l'étape n'a pas démarré.
            if (e.alarmeDebut && !e.demarree && !e.heureDebutPrevue.isAfter(maintenant)) {
                minuteriesEnSonnerie.add("${e.etapeId}:${MomentAlarme.DEBUT}")
                val dueDebut = AlarmeEcue(e, MomentAlarme.DEBUT)
                enJeu.add(dueDebut)
                // A start alarm is notified only if its time falls after the previous evaluation
                // and at or before now. On the first evaluation after construction or jouer,
                // nothing counts as crossed, so an overdue start is counted as ringing without
                // being notified.
                if (vientDEtreFranchi(e.heureDebutPrevue, precedent, maintenant)
                    && alarmesNotifiees.add("${e.etapeId}:${MomentAlarme.DEBUT}")
                ) {
                    echues.add(dueDebut)
                }
            }
            // Minuteur métier : à la fin effective, tant que l'étape n'est pas terminée.
            if (e.alarmeFin && e.demarree && !e.terminee && !e.finEffective.isAfter(maintenant)) {
                minuteriesEnSonnerie.add("${e.etapeId}:${MomentAlarme.FIN}")
                val dueFin = AlarmeEcue(e, MomentAlarme.FIN)
                enJeu.add(dueFin)
                // An end alarm is notified as soon as it is due, but at most once per start. Only
                // demarrer, jouer and armerAlarme clear its key.
                if (alarmesNotifiees.add("${e.etapeId}:${MomentAlarme.FIN}")) {
                    echues.add(dueFin)
                }
            }
        }
        enSonnerie = enJeu
        // Only a newly notified alarm cancels the acknowledgement, so alarms that keep ringing
        // stay silent.
        if (echues.isNotEmpty()) sonnerieAcquittee = false  // l'entrant relance une sonnerie
        return echues
    }

    /**
     * Vrai si l'alarme de [moment] sur [etapeId] était due à la dernière
     * évaluation de [alarmesEchues], la marche étant lancée.
     */
    fun sonne(etapeId: String, moment: MomentAlarme): Boolean =
        enMarche && "$etapeId:$moment" in minuteriesEnSonnerie


    /**
     * The list from the last alarmesEchues call, stale until the next call and empty if the run
     * was stopped then.
     */
    fun sonneriesEnCours(): List<AlarmeEcue> = enSonnerie

    /**
     * Armed alarms strictly after now, sorted by instant. alarmesDues takes the rest, and both
     * lists are empty when stopped.
     */
    fun prochainesAlarmes(maintenant: Instant): List<ProchaineAlarme> =
        alarmes(maintenant) { it.isAfter(maintenant) }


    /**
     * Armed alarms at or before now, so this list and prochainesAlarmes never share an alarm.
     */
    fun alarmesDues(maintenant: Instant): List<ProchaineAlarme> =
        alarmes(maintenant) { !it.isAfter(maintenant) }

    /** Les alarmes armées de [planAffiche], retenues par [garder] sur leur instant. */
    private fun alarmes(maintenant: Instant, garder: (Instant) -> Boolean): List<ProchaineAlarme> {
        if (!enMarche) return emptyList()
        return buildList {
            for (e in planAffiche(maintenant).instances) {
                if (e.alarmeDebut && !e.demarree && garder(e.heureDebutPrevue)) {
                    add(ProchaineAlarme(e.heureDebutPrevue, e.etapeId, e.etapeNom, e.platNom, MomentAlarme.DEBUT))
                }
                if (e.alarmeFin && e.demarree && !e.terminee && garder(e.finEffective)) {
                    add(ProchaineAlarme(e.finEffective, e.etapeId, e.etapeNom, e.platNom, MomentAlarme.FIN))
                }
            }
        }.sortedBy { it.instant }
    }

    /**
     * Vrai si [etape] attend une action à [maintenant] : la démarrer si son
     * début prévu est passé, ou la terminer si sa fin effective est passée.
     */
    fun attendUneAction(etape: InstanceEtape, maintenant: Instant): Boolean {
        if (!enMarche) return false
        return when {
            // A pending step waits to be started and a finished one waits for nothing. A running
            // one waits to be finished once its effective end has passed.
            !etape.demarree -> !etape.heureDebutPrevue.isAfter(maintenant)
            etape.terminee -> false
            else -> !etape.finEffective.isAfter(maintenant)
        }
    }

    // --- Sonnerie agrégée

    /**
     * Vrai si une alarme sonne encore ([minuteriesEnSonnerie]) et que
     * l'utilisateur ne l'a pas tue ([sonnerieAcquittee]).
     */
    fun aDesMinuteriesEnSonnerie(): Boolean = enMarche && minuteriesEnSonnerie.isNotEmpty() && !sonnerieAcquittee

    /** L'utilisateur acquitte la sonnerie agrégée : le son s'arrête jusqu'à la prochaine alarme échue. */
    fun acquitterLaSonnerie() { sonnerieAcquittee = true }

    /** Vrai si l'échéance [cible] a été franchie depuis la dernière
     *  évaluation ([precedent]) jusqu'à [reference]. La première évaluation
     *  ne signale aucun franchissement. */
    private fun vientDEtreFranchi(
        cible: Instant,
        precedent: Instant?,
        reference: Instant,
    ): Boolean = precedent != null && precedent.isBefore(cible) && !cible.isAfter(reference)

    /** Le plan nominal, sans faits réels, à partir du début nominal. */
    fun planDeReference(maintenant: Instant): ResultatPlanning {
        // Plans without any actual fact, starting from the nominal start.
        return MoteurPlanification.planifier(
            plats = platsCuisines(),
            heureCible = heureCible,
            maintenant = maintenant,
            etatsReels = emptyMap(),
            instantProjection = debutNominal(maintenant),
        )
    }

    /** Le menu tel qu'il est maintenant, avec l'heure cible, l'état et la marche de la session. */
    fun instantane(): Menu = menuInterne.copy(
        heureCible = heureCible, etat = etatCalcule(), enMarche = enMarche,
    )

    /** Le plan tenant compte des faits réels, à partir du [dernierEvenement]. */
    fun planAffiche(maintenant: Instant): ResultatPlanning =
        MoteurPlanification.planifier(
            plats = platsCuisines(),
            heureCible = heureCible,
            maintenant = maintenant,
            etatsReels = etatsReels,
            instantProjection = dernierEvenement,
        )

    /** Le plan tenant compte des faits réels, avec le point de départ par défaut du moteur. */
    fun planVivant(maintenant: Instant): ResultatPlanning =
        MoteurPlanification.planifier(
            plats = platsCuisines(),
            heureCible = heureCible,
            maintenant = maintenant,
            etatsReels = etatsReels,
        )

    // --- Plumbing

    /** Remplace les parties données du menu, garde les autres. */
    private fun majMenu(
        plats: List<Plat> = menuInterne.plats,
        etapesReelles: Map<String, EtapeReelle> = menuInterne.etapesReelles,
        dureesAjustees: Map<String, Duration> = menuInterne.dureesAjustees,
    ) {
        menuInterne = menuInterne.copy(plats = plats, etapesReelles = etapesReelles, dureesAjustees = dureesAjustees)
    }

    /** En cours dès qu'un fait réel existe ou que la marche est lancée, sinon planifié. */
    private fun etatCalcule(): EtatMenu = if (etatsReels.isEmpty()) {
        // A running session with no fact yet still counts as in progress.
        if (enMarche) EtatMenu.EN_COURS else EtatMenu.PLANIFIE
    } else {
        EtatMenu.EN_COURS
    }

    /** Le début du plan nominal : [reference] moins l'envergure des plats. */
    private fun debutNominal(reference: Instant): Instant =
        reference.minus(MoteurPlanification.envergure(platsCuisines()))

    /**
     * Le dernier fait réel du menu (fin, sinon début). Repli sur [maintenant]
     * moins l'envergure des plats pour une session jamais commencée.
     */
    private fun dernierEvenementDe(menu: Menu, maintenant: Instant): Instant =
        menu.etapesReelles.values
            .mapNotNull { it.finReelle ?: it.debutReelle }
            .maxOrNull()
            ?: maintenant.minus(
                MoteurPlanification.envergure(platsCuisines(menu.plats)),
            )

    /**
     * Same key form as the inline templates: etapeId, a colon, then the enum name.
     */
    private fun cle(etapeId: String, moment: MomentAlarme) = "$etapeId:$moment"

    /** Rend de nouveau notifiables les alarmes de début, après un changement qui déplace les prévisions. */
    private fun rearmerLesAlarmesDeDebut() {
        // Matches keys by their suffix, so every step's start alarm becomes notifiable again.
        alarmesNotifiees.removeAll { it.endsWith(":${MomentAlarme.DEBUT}") }
    }

    private fun annoncer(changement: ChangementSession) {
        surChangement?.invoke(changement)
    }

    companion object {

        /** Un menu qui n'est pas en cours s'ouvre sans heure cible, faits réels ni ajustements. */
        private fun ouvrir(menu: Menu): Menu =
            if (menu.etat == EtatMenu.EN_COURS) menu
            else menu.copy(heureCible = null, etapesReelles = emptyMap(), dureesAjustees = emptyMap())

        /**
         * L'heure de service par défaut : [maintenant] plus l'envergure des
         * plats, portée au quart d'heure suivant.
         *
         * @param maintenant L'instant courant.
         * @param plats La liste des plats du menu (pour faire le calcul de l'envergure).
         */
        fun cibleParDefaut(maintenant: Instant, plats: List<Plat>): Instant {
            val zone = ZoneId.systemDefault()
            val minimum = maintenant.plus(MoteurPlanification.envergure(plats)).atZone(zone)
            // Always moves to the next quarter hour, even from an exact quarter, and drops the
            // seconds. For example, 18:07:40 gives 18:15 and 18:30 gives 18:45.
            val minutes = ((minimum.minute / 15) + 1) * 15
            val debutDeJour = minimum.toLocalDate().atStartOfDay()
            // Adding minutes to the start of the day carries past the hour and past midnight. For
            // example, 18:45 gives 18*60+60 = 1140 minutes, so 19:00, and 23:50 gives 1440, so
            // midnight of the next day. The minutes count in local time, so a day with a clock
            // change still lands on the quarter hour.
            return debutDeJour.plusMinutes((minimum.hour * 60 + minutes).toLong())
                .atZone(zone).toInstant()
        }

    }

}
