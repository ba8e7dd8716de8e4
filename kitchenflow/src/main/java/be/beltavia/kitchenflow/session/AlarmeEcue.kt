package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.InstanceEtape

/**
 * Alarme programmée pour une instance donnée.
 */
data class AlarmeEcue(val instance: InstanceEtape, val moment: MomentAlarme)
