package be.beltavia.kitchenflow.session

import java.time.Instant

/** Prochaine alarme planifiée pour une étape d'un plat. */
data class ProchaineAlarme(
  val instant: Instant,
  val etapeId: String,
  val etapeNom: String,
  val platNom: String,
  val moment: MomentAlarme,
)
