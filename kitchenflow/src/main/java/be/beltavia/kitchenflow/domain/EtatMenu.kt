package be.beltavia.kitchenflow.domain

/**
 * Etat d'un menu :
 *  - [PLANIFIE] : menu pas encore en cours.
 *  - [EN_COURS] : menu en cours.
 */
enum class EtatMenu {
    PLANIFIE,
    /**
     * No finished state exists, so old finished names map here.
     */
    EN_COURS;

    /**
     * Matching is exact and case-sensitive; any other text, including empty, throws
     * IllegalArgumentException.
     */
    companion object {
        /**
         * Reconstruit un etat depuis son nom texte ; les anciens noms
         * "TERMINE" et "ABANDONNE" retombent sur [EN_COURS].
         */
        fun depuisNom(nom: String): EtatMenu = when (nom) {
            "PLANIFIE" -> PLANIFIE
            "EN_COURS" -> EN_COURS
            "TERMINE", "ABANDONNE" -> EN_COURS
            else -> throw IllegalArgumentException("etat de menu inconnu : '$nom'")
        }
    }
}
