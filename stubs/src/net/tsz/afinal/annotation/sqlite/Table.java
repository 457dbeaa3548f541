/*
 * Stand-in for afinal's net.tsz.afinal.annotation.sqlite.Table: names an entity's table for the
 * stand-in FinalDb (default: the class's full name with '.' replaced by '_', as afinal does).
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    String name();
}
