package be.beltavia.kitchenflow.domain

// Fragments grammaticaux de pur domaine, accordés selon le nombre.

fun etapesEnTexte(nombre: Int): String =
    "$nombre étape" + (if (nombre > 1) "s" else "")
