package be.beltavia.kitchenflow.session

/** Nature d'un rang planifié. */
enum class MomentAlarme {
  /**
   * DEBUT and FIN separate the two kinds of planned rank.
   */
  DEBUT,
  FIN,
}
