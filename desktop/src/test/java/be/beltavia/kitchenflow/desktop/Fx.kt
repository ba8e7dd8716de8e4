package be.beltavia.kitchenflow.desktop

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit
import javafx.application.Platform

/** Démarre une fois la boîte à outils JavaFX et exécute un bloc sur son fil. */
object Fx {
    init {
        Platform.setImplicitExit(false)
        // Déjà démarrée par un autre test : rien à faire.
        runCatching { Platform.startup {} }
    }

    fun <T> sur(bloc: () -> T): T {
        val resultat = CompletableFuture<T>()
        Platform.runLater { runCatching(bloc).fold(resultat::complete, resultat::completeExceptionally) }
        return try {
            resultat.get(30, TimeUnit.SECONDS)
        } catch (e: ExecutionException) {
            throw e.cause!!
        }
    }
}
