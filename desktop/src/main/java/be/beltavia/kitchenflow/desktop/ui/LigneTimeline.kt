package be.beltavia.kitchenflow.desktop.ui

import be.beltavia.kitchenflow.domain.InstanceEtape

/** Une ligne de la timeline : une etape, ou le service. */
sealed interface LigneTimeline {
    /**
     * Sealed, so a `when` over lines must handle both Etape and Service.
     */
    data class Etape(val instance: InstanceEtape) : LigneTimeline
    data object Service : LigneTimeline
}
