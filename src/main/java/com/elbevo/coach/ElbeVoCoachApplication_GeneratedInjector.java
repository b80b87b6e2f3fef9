/*
 * Declares the one method a component implements to inject the application object.
 */
package com.elbevo.coach;

public interface ElbeVoCoachApplication_GeneratedInjector {
  void injectElbeVoCoachApplication(ElbeVoCoachApplication elbeVoCoachApplication);
}
