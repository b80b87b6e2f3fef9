/*
 * Declares the one method through which a Hilt component injects fields into a
 * PitwallForegroundService instance.
 */
package com.elbevo.coach.service;

public interface PitwallForegroundService_GeneratedInjector {
  void injectPitwallForegroundService(PitwallForegroundService pitwallForegroundService);
}
