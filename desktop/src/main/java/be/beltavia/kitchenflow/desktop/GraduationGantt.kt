package be.beltavia.kitchenflow.desktop

/** Un libellé sur l'axe du temps, à l'abscisse [x] du diagramme. */
data class GraduationGantt(
    val x: Double,
    val libelle: String,
)
