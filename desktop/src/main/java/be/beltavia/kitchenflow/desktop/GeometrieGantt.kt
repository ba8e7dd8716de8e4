package be.beltavia.kitchenflow.desktop

/** Les mesures du Gantt. */
data class GeometrieGantt(
    val largeurTrace: Double,
    val margeGauche: Double = 210.0,
    val hauteurAxe: Double = 28.0,
    val hauteurLigne: Double = 22.0,
    val hauteurEntetePlat: Double = 26.0,
    val ecartPlats: Double = 10.0,
    val largeurMinimale: Double = 3.0,
)
