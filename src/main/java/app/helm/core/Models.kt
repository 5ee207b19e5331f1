package app.helm.core

import java.util.UUID

/**
 * Returns the first 12 characters of a random UUID, hyphen included.
 */
fun newId(): String = UUID.randomUUID().toString().take(12)
