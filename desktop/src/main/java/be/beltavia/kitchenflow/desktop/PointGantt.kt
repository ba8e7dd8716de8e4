package be.beltavia.kitchenflow.desktop

/** Un point du tracé d'un lien, en coordonnées du diagramme. */
data class PointGantt(
    val x: Double,
    val y: Double,
)
