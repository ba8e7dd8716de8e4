package be.beltavia.kitchenflow.domain

/**
 * Etat d'une etape dans une execution de menu.
 */
enum class EtatEtape {
    /**
     * Reordering these constants changes their ordinals and compareTo order.
     */
    A_VENIR,
    EN_COURS,
    TERMINEE,
    EN_RETARD,
}
