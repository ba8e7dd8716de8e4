package be.beltavia.kitchenflow.desktop.ui

/** Un écran qui peut contenir des saisies non validées. */
internal interface EcranModifiable {
    /** Des saisies attendent une validation explicite. */
    val aDesModifications: Boolean

    /** Libellé court pour les messages. */
    val enCoursDEdition: String
}
