package com.elbevo.coach.service

import android.app.Application
import android.app.Service
import dagger.hilt.android.components.ServiceComponent
import dagger.hilt.android.internal.builders.ServiceComponentBuilder
import dagger.hilt.android.internal.managers.ServiceComponentManager
import dagger.hilt.internal.GeneratedComponent
import dagger.hilt.internal.GeneratedComponentManager

/**
 * The application for the service tests, standing where the app's Hilt component will: the
 * service's Hilt base asks it for a service component and hands the service to [inject], which
 * fills the fields through the committed PitwallForegroundService_MembersInjector.
 */
class ServiceTestApp : Application(), GeneratedComponentManager<Any> {
    override fun generatedComponent(): Any = Component

    private object Component : GeneratedComponent, ServiceComponentManager.ServiceComponentBuilderEntryPoint {
        override fun serviceComponentBuilder(): ServiceComponentBuilder = object : ServiceComponentBuilder {
            override fun service(service: Service): ServiceComponentBuilder = this
            override fun build(): ServiceComponent = Injector
        }
    }

    private object Injector : ServiceComponent, PitwallForegroundService_GeneratedInjector {
        override fun injectPitwallForegroundService(pitwallForegroundService: PitwallForegroundService) =
            inject(pitwallForegroundService)
    }

    companion object {
        var inject: (PitwallForegroundService) -> Unit = {}
    }
}
