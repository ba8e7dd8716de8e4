package be.beltavia.kitchenflow.persistance

/** Type d'une ligne du déroulement : ouverture d'un menu, avis de changement, ou relevé. */
enum class TypeLigne { OUVERTURE, AVIS_MENU, AVIS_PLAT, RELEVE }
