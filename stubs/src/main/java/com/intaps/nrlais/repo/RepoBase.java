// Stand-in for the repository base class of the national system's client library (NRLAIS,
// com.intaps.nrlais), which cannot be had here. Only its sex lookup is used.
package com.intaps.nrlais.repo;

public class RepoBase {

    /**
     * The sex code of "m" (1, male), "f" (2, female) or "u" (3, unknown). Any other value throws.
     */
    public static int lookupSex(String sex) {
        switch (sex) {
            case "m":
                return 1;
            case "f":
                return 2;
            case "u":
                return 3;
            default:
                throw new IllegalArgumentException("Unknown sex: " + sex);
        }
    }
}
