/*
 * Declares the method a component implements to fill MainActivity's injected fields.
 */
package com.elbevo.coach;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
