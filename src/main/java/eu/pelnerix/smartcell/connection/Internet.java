/*
 * Declares an empty subclass of MainActivity with only a public no-argument constructor.
 */
package eu.pelnerix.smartcell.connection;

import eu.pelnerix.smartcell.activities.MainActivity;

public class Internet extends MainActivity {
    public Internet(){}
}
