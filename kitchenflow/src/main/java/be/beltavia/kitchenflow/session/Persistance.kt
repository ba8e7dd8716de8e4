package be.beltavia.kitchenflow.session

import be.beltavia.kitchenflow.domain.Plat
import be.beltavia.kitchenflow.persistance.DepotDeroulement
import be.beltavia.kitchenflow.persistance.DepotKitchenFlow
import java.time.Instant

/**
 * Transforme chaque changement signalé par [this] en écriture durable.
 *
 * L'écriture utilise [depot], tandis que [enregistreur] ajoute un événement au journal du
 * service courant. [surEchec] reçoit les erreurs d'écriture dans [depot] sans les propager ;
 * celles du journal sont ignorées.
 */
fun SessionCuisine.persisterDans(
  depot: DepotKitchenFlow,
  enregistreur: DepotDeroulement? = null,
  surEchec: (Throwable) -> Unit = {},
) {
  // This replaces any previous surChangement handler on the session.
  surChangement =
      { changement ->
        enregistreur?.let { runCatching { it.enregistrer(changement, Instant.now()) } }
        runCatching {
              // The journal entry is written first. If it fails, this write still runs and
              // surEchec is not called.
              when (changement) {
                is ChangementSession.MenuModifie -> depot.enregistrerMenu(changement.menu)
                is ChangementSession.PlatModifie ->
                    depot.modifierPlat(changement.plat, Instant.now())
              }
            }
            .onFailure(surEchec)
      }
}

/**
 * This uses the same dispatch as the depot write, but writes into the service journal.
 */
private fun DepotDeroulement.enregistrer(changement: ChangementSession, instant: Instant) {
  when (changement) {
    is ChangementSession.MenuModifie -> ecrireAvisMenu(changement.menu, instant)
    is ChangementSession.PlatModifie -> ecrireAvisPlat(changement.plat, instant)
  }
}
