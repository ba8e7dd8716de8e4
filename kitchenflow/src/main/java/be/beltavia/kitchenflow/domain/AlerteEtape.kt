package be.beltavia.kitchenflow.domain

/**
 * Alertes pouvant concerner une etape.
 *
 *  - [FENETRE_DEPASSEE] : la duree prevue de l'etape est depassee.
 *  - [AVANCE_EXCESSIVE] : l'etape est trop en avance.
 *  - [RENDEZ_VOUS_EN_ATTENTE] : un rendez-vous de l'etape attend encore.
 */
enum class AlerteEtape {
    /**
     * Reordering these constants changes their ordinals and compareTo order.
     */
    FENETRE_DEPASSEE,
    AVANCE_EXCESSIVE,
    RENDEZ_VOUS_EN_ATTENTE,
}
