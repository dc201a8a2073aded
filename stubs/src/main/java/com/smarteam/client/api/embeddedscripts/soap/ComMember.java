// Part of the SmarTeam stand-in (stubs/): marks the members a script may reach.
package com.smarteam.client.api.embeddedscripts.soap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method that scripts reach, by its name without regard to case: getX() is the property X,
 * setX(v) assigns it, any other name is a method.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ComMember {
}
