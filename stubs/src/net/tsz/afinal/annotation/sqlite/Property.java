/*
 * Stand-in for afinal's net.tsz.afinal.annotation.sqlite.Property: names the column an entity
 * field is stored in by the stand-in FinalDb (default the field name), and its default value for
 * new rows.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    String column() default "";

    String defaultValue() default "";
}
