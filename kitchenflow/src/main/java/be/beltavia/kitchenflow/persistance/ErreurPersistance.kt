package be.beltavia.kitchenflow.persistance

/** Échec d'entrée-sortie d'un dépôt : lecture ou écriture impossible d'un fichier. */
open class ErreurPersistance(
    message: String,
    cause: Throwable? = null,
) : RuntimeException(message, cause)
