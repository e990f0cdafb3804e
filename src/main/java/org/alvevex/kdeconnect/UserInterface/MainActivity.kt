package org.alvevex.kdeconnect.UserInterface

import java.util.concurrent.atomic.AtomicBoolean

private const val SCREEN_OVERVIEW = 0

private const val SCREEN_DEVICE = 1

private const val SCREEN_SETTINGS = 2

private const val SCREEN_ABOUT = 3

private const val STATE_SCREEN = "selected_screen"

private const val STATE_SELECTED_DEVICE = "selected_device"

private const val STORAGE_LOCATION_CONFIGURED = 2020

/**
 * Top-level, so it survives activity recreation until the process ends.
 */
private var promptedUpdateSha: String? = null

/**
 * Atomic, so threads can test and set it without locking.
 */
private val updateCheckInFlight = AtomicBoolean(false)
