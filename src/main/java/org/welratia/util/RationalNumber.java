/*
 * Mutable fraction that folds another fraction into itself without reducing; a denominator below 1
 * marks it invalid, and add passes that state on.
 */
package org.welratia.util;

public class RationalNumber {

	public int num;
	public int denum;

	public RationalNumber(int n, int d) {
		this.num = n;
		this.denum = d;
	}

	public boolean invalid() {
		return denum < 1;
	}

	public void add(RationalNumber r) {
		if (invalid() || r.invalid()) {
			denum = 0;
			return;
		}
		// E.g. 1/4 + 1/2: 4 % 2 == 0, so num becomes 1 + 1*2 = 3, giving 3/4.
		if (denum % r.denum == 0) {
			num = num + (r.num * (denum / r.denum));
		} else if (r.denum % denum == 0) {
			num = num * r.denum / denum + r.num;
			denum = r.denum;
		} else {
			num = num * r.denum + r.num * denum;
			denum = denum * r.denum;
		}
	}

	public boolean isOne() {
		return !invalid() && num == denum;
	}

}
