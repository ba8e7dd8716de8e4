package be.beltavia.kitchenflow.domain

import java.time.Duration
import java.time.Instant

/**
 * Étape d'une instance, nœud du DAG d'ordonnancement.
 *
 *  - [heureDebutPrevue] / [heureFinPrevue] : heures planifiées.
 *  - [heureDebutReelle] / [heureFinReelle] : heures réelles (null tant que l'étape n'est pas
 *    démarrée / terminée).
 *
 * Fenêtre : [auPlusTot] / [auPlusTard] = fenêtre de faisabilité relative ; [entrante] = type
 * de contrainte entrante.
 *
 * Dérive : [derive] = écart par rapport au plan prévu.
 *
 * Rendez-vous : [parallele] + [attendFinDe] (ids d'étapes à attendre). Une étape en attente de
 * la fin d'autres étapes porte [AlerteEtape.RENDEZ_VOUS_EN_ATTENTE].
 *
 * [serviceAuPlusTot] / [serviceAuPlusTard] = fenêtre sur le service unifié ; null si absente.
 */
data class InstanceEtape(
    val platId: String,
    val platNom: String,
    val etapeId: String,
    val etapeNom: String,
    val instructions: String?,
    val duree: Duration,
    val alarmeDebut: Boolean,
    val alarmeFin: Boolean,
    val position: Int,
    /** Dernière étape de SON PLAT. */
    val derniereDuPlat: Boolean,
    /** Juste-à-temps. */
    val parallele: Boolean,
    /** Rendez-vous : étapes dont la fin doit précéder le démarrage de celle-ci. */
    val attendFinDe: List<String>,
    val heureDebutPrevue: Instant,
    val heureFinPrevue: Instant,
    val heureDebutReelle: Instant?,
    val heureFinReelle: Instant?,
    val auPlusTot: Instant?,
    val auPlusTard: Instant?,
    /** Fenêtre sur le SERVICE UNIFIÉ. */
    val serviceAuPlusTot: Instant?,
    val serviceAuPlusTard: Instant?,
    val entrante: TypeContrainte?,
    /** Appartient au chemin critique. */
    val surCheminCritique: Boolean,
    val etat: EtatEtape,
    val alertes: Set<AlerteEtape>,
    /** Dérive vs plan prévu. */
    val derive: Duration,
    val tache: Boolean = false,
    val apresTacheId: String? = null,
) {
    /** Fin réelle si l'étape est terminée, sinon fin prévue. */
    val finEffective: Instant get() = heureFinReelle ?: heureFinPrevue
    /**
     * True only once a real start time is set; heureDebutPrevue plays no part.
     */
    val demarree: Boolean get() = heureDebutReelle != null
    /**
     * Checked independently of demarree: a non-null heureFinReelle with a null heureDebutReelle
     * still counts as finished, and finEffective then returns that real end.
     */
    val terminee: Boolean get() = heureFinReelle != null
    /**
     * These three flags only read the alertes set and never re-check times, windows or
     * attendFinDe, so they stay false until the matching alert is put in alertes.
     */
    val fenetreDepassee: Boolean get() = alertes.contains(AlerteEtape.FENETRE_DEPASSEE)
    val avanceExcessive: Boolean get() = alertes.contains(AlerteEtape.AVANCE_EXCESSIVE)
    /**
     * A non-empty attendFinDe alone does not make this true; only the presence of
     * RENDEZ_VOUS_EN_ATTENTE in alertes does.
     */
    val attendUnRendezVous: Boolean get() = alertes.contains(AlerteEtape.RENDEZ_VOUS_EN_ATTENTE)
}
