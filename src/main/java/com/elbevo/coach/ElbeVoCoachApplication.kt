package com.elbevo.coach

import android.app.Application
import dagger.hilt.android.HiltAndroidApp

/**
 * The Hilt application: its base class owns the app-wide component. It has no injected fields.
 */
@HiltAndroidApp(Application::class)
class ElbeVoCoachApplication : Hilt_ElbeVoCoachApplication()
