package be.beltavia.kitchenflow.persistance

import java.io.IOException
import java.io.RandomAccessFile
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * Lit, écrit et assure le fichier des paramètres de réglage.
 *
 * - Écriture atomique : le format complet est écrit dans un fichier temporaire adjacent, poussé sur le
 *   disque (`fd.sync()`), puis substitué au fichier cible par un déplacement ATOMIC_MOVE quand le système
 *   de fichiers le permet ; à défaut, repli sur un REPLACE_EXISTING non atomique.
 * - Lecture défensive : un fichier absent désigne les paramètres par défaut sans rien écrire
 *   (`charger` ne crée rien) ; un JSON mal formé ou des données incohérentes sont rejetés par
 *   [FormatFichierInvalideException].
 *
 * Le fichier est créé avec les paramètres par défaut par [assurerLeFichier].
 */
class DepotParametres(val chemin: Path) {

    /**
     * The temporary file sits in the same directory as the target (e.g. "parametres.json.tmp"), so
     * the final move stays within one file system, as ATOMIC_MOVE requires.
     */
    private val temporaire: Path = chemin.resolveSibling("${chemin.fileName}.tmp")

    /** Charge les paramètres de réglage ; un fichier absent livre les paramètres par défaut. */
    fun charger(): Parametres {
        if (!Files.exists(chemin)) return Parametres()
        val texte =
            try {
                Files.readString(chemin)
            } catch (erreur: IOException) {
                throw ErreurPersistance("lecture impossible de $chemin", erreur)
            }
        val json =
            try {
                FORMAT.decodeFromString(ParametresJson.serializer(), texte)
            } catch (erreur: SerializationException) {
                throw FormatFichierInvalideException("$chemin : JSON invalide (${erreur.message})", erreur)
            }
        return try {
            // Inconsistent values surface as IllegalArgumentException. Mapping them to
            // FormatFichierInvalideException keeps bad content apart from an I/O failure, which is
            // reported as ErreurPersistance.
            json.versParametres()
        } catch (erreur: IllegalArgumentException) {
            throw FormatFichierInvalideException("$chemin : donnees incoherentes (${erreur.message})", erreur)
        }
    }

    /** Enregistre [parametres] de façon atomique. Lève [ErreurPersistance] en cas d'échec. */
    fun enregistrer(parametres: Parametres) {
        val texte = FORMAT.encodeToString(ParametresJson.serializer(), parametres.versJson(VERSION_FORMAT))
        try {
            // A path with no directory component has no parent, so no directory is created.
            chemin.parent?.let(Files::createDirectories)
            ecritureAtomique(texte)
        } catch (erreur: IOException) {
            throw ErreurPersistance("ecriture impossible de $chemin", erreur)
        }
    }

    /**
     * Crée le fichier s'il est absent (paramètres par défaut) puis livre son contenu —
     * fichier préexistant ou tout juste créé.
     */
    fun assurerLeFichier(): Parametres {
        if (!Files.exists(chemin)) enregistrer(Parametres())
        return charger()
    }

    private fun ecritureAtomique(texte: String) {
        Files.writeString(temporaire, texte)
        // Forcing the bytes to disk before the move keeps a crash right after it from leaving the
        // target renamed but empty or partial.
        RandomAccessFile(temporaire.toFile(), "rw").use { it.fd.sync() }
        try {
            Files.move(temporaire, chemin, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (nonSupporte: AtomicMoveNotSupportedException) {
            // This fallback still replaces the target, but not as a single step.
            Files.move(temporaire, chemin, StandardCopyOption.REPLACE_EXISTING)
        }
    }

    companion object {
        /** Version du format produit. */
        const val VERSION_FORMAT = 1

        private val FORMAT =
            Json {
                prettyPrint = true
                encodeDefaults = true
                // Keys that ParametresJson does not declare are skipped instead of failing
                // decoding.
                ignoreUnknownKeys = true
            }

        /** Le dépôt du fichier des paramètres à son emplacement par défaut. */
        fun parDefaut(): DepotParametres = DepotParametres(EmplacementDonnees.fichierParametres())
    }
}
