package be.beltavia.kitchenflow.desktop

/** Le genre d'un lien. */
enum class GenreLien {
    /**
     * Declaration order sets ordinal and comparison order; reordering changes both.
     */
    CHAINE,

    RENDEZ_VOUS,

    CUISINIER,
}
