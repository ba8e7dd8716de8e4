package be.beltavia.kitchenflow.desktop

import be.beltavia.kitchenflow.domain.InstanceEtape

/**
 * Une barre de tâche sur la frise : où elle se dessine et de quelle tâche elle sort.
 */
data class BarreGantt(
    val instance: InstanceEtape,
    val voie: Int,
    val x: Double,
    val y: Double,
    val largeur: Double,
)
