package be.beltavia.kitchenflow.persistance

/** Contenu illisible ou incohérent : JSON invalide, version inconnue, données contraires au domaine. */
class FormatFichierInvalideException(
    message: String,
    cause: Throwable? = null,
) : ErreurPersistance(message, cause)
