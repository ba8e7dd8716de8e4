@file:JvmName("DepotKitchenFlowKt")

package be.beltavia.kitchenflow.persistance

/** Remplace l'élément de même [id], ou ajoute [element] en fin de liste. */
fun <T> List<T>.avec(
    element: T,
    id: (T) -> String,
): List<T> {
    // Only the first match is replaced, so [a, b] with b′ gives [a, b′].
    val index = indexOfFirst { id(it) == id(element) }
    return if (index < 0) this + element else mapIndexed { i, existant -> if (i == index) element else existant }
}
