/*
 * Stand-in for afinal's net.tsz.afinal.annotation.sqlite.Id: marks an entity's primary-key field
 * for the stand-in FinalDb (column: the column name, default the field name). An int or long key
 * is numbered by SQLite; any other key is stored as given.
 */
package net.tsz.afinal.annotation.sqlite;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Id {
    String column() default "";
}
