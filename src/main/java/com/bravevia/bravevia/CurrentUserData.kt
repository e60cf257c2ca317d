/*
 * Holds the user and team ids read from the session response.
 */
package com.bravevia.bravevia

data class CurrentUserData(val userId: Int, val teamId: Int)
