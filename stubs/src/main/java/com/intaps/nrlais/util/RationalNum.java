// Stand-in for the fraction class of the national system's client library (NRLAIS,
// com.intaps.nrlais), which cannot be had here. It carries a holder's share, e.g. 1/3; on the
// wire it is {"num":1,"denum":3}.
package com.intaps.nrlais.util;

public class RationalNum {

    public int num;
    public int denum;

    public RationalNum() {
    }

    public RationalNum(int num, int denum) {
        this.num = num;
        this.denum = denum;
    }
}
