package be.beltavia.kitchenflow.persistance

/** Plat référencé par un ou plusieurs menus. */
class PlatUtiliseException(
    val platId: String,
    val menus: List<String>,
) : RuntimeException("plat '$platId' utilise par : ${menus.joinToString(", ")}")
