/*
 * Empty final class with no members, fields or methods.
 */
package com.elbevo.coach;

public final class ElbeVoCoachApplication_ComponentTreeDeps {
}
