/*
 * Converts a latitude and longitude in decimal degrees to UTM easting and northing. fromDDToUTM
 * writes the input into a fresh UTMConverterImpl's out_DDLatBox0 and out_DDLonBox0 fields and runs
 * GeogToUTM. GeogToUTM reads those fields, fills the degree-minute-second and UTM output fields,
 * and leaves the result there to be read back. The methods pass values to each other only through
 * the instance's fields, so they depend on running in that order.
 */
package org.welratia.util;

import org.welratia.api.MapperEngineModel;

public class UTMConverter {

	/**
	 * Holds every input, intermediate and output of a conversion as fields, so each method reads
	 * what earlier steps wrote.
	 */
	static class UTMConverterImpl {

		public UTMConverterImpl() {
			super();
		}

		public void AllowOOZ() {
			OOZok = false;
		}

		/**
		 * The same index in DatumEqRad, DatumFlat and list_datums describes one datum: equatorial
		 * radius in metres and inverse flattening. Item 0, WGS 84, is the default.
		 */
		double[] DatumEqRad = { 6378137.0, 6378137.0, 6378137.0, 6378135.0,
				6378160.0, 6378245.0, 6378206.4, 6378388.0, 6378388.0,
				6378249.1, 6378206.4, 6377563.4, 6377397.2, 6377276.3 };
		double[] DatumFlat = { 298.2572236, 298.2572236, 298.2572215,
				298.2597208, 298.2497323, 298.2997381, 294.9786982,
				296.9993621, 296.9993621, 293.4660167, 294.9786982, 299.3247788,
				299.1527052, 300.8021499 };
		int Item = 0;
		double k0 = .9996;
		double a = DatumEqRad[Item];
		double f = 1 / DatumFlat[Item];
		double b = a * (1 - f);
		double e = Math.sqrt(1 - (b * b / a * a));
		double drad = Math.PI / 180;
		double latd = 0, phi = 0;
		double e0 = e / Math.sqrt(1 - e * e);// called e' sometimes
		double N = a
				/ Math.sqrt(1 - Math.pow((e * Math.sin(phi)), 2)); // current
																			// prime
																			// vertical
																			// radius
		double T = Math.pow(Math.tan(phi), 2);
		double C = Math.pow((e * Math.cos(phi)), 2);
		double lng = 0;
		double lng0 = 0;
		double lngd = 0;
		double M = 0; // distance along meridian
		double x = 0, y = 0, k = 1, zcm = 0;
		int utmz = 30;
		String DigraphLetrsE = "ABCDEFGHJKLMNPQRSTUVWXYZ";
		String DigraphLetrsN = "ABCDEFGHJKLMNPQRSTUV";
		double out_EqRadBox = a;
		double out_PolRadBox = b;
		double out_FlatBox = f;
		double out_RecipBox = 1 / f;
		boolean OOZok = false;
		String[] list_datums = { "WGS 84", "NAD 83", "GRS 80", "WGS 72",
				"Australian 1965", "Krasovsky 1940", "North American 1927",
				"International 1924", "Hayford 1909", "Clarke 1880",
				"Clarke 1866", "Airy 1830", "Bessel 1841", "Everest 1830" };
		String ChosenType = "";
		int out_UTMzBox1 = -1;
		boolean out_SHemBox = false;
		double out_UTMeBox1 = -1, out_UTMnBox1 = -1, out_DDLatBox0 = -1,
				out_DDLonBox0 = -1, out_DLatBox0 = -1, out_MLatBox0 = -1,
				out_SLatBox0 = -1, out_DLonBox0 = -1, out_MLonBox0 = -1,
				out_SLonBox0 = -1;
		String Digraph = null;
		double xd, yd, xm, ym, xs, ys, xdd, ydd;

		/**
		 * Replaces a, f and b with the values for datum Item, an index from 0 to 13 into the
		 * parallel arrays, and refreshes the display copies; an index outside that range throws
		 * ArrayIndexOutOfBoundsException at list_datums.
		 */
		public void DatumSelect(int Item) {
			ChosenType = list_datums[Item];
			DatumEqRad = new double[] { 6378137.0, 6378137.0, 6378137.0,
					6378135.0, 6378160.0, 6378245.0, 6378206.4, 6378388.0,
					6378388.0, 6378249.1, 6378206.4, 6377563.4, 6377397.2,
					6377276.3 };
			DatumFlat = new double[] { 298.2572236, 298.2572236, 298.2572215,
					298.2597208, 298.2497323, 298.2997381, 294.9786982,
					296.9993621, 296.9993621, 293.4660167, 294.9786982,
					299.3247788, 299.1527052, 300.8021499 };
			k0 = .9996;

			a = DatumEqRad[Item];
			f = 1 / DatumFlat[Item];
			b = a * (1 - f);
			out_EqRadBox = a;
			// Polar radius is floored to 0.1 m and flattening to seven decimals.
			out_PolRadBox = Math.floor(10 * b) / 10;
			out_FlatBox = Math.floor(10000000 * f) / 10000000;
			out_RecipBox = 1 / f;

		}

		/**
		 * -1 is the blank marker for every output field cleared here.
		 */
		public void EraseUTM() {
			
			out_UTMzBox1 = -1 ;
			out_SHemBox = false ;
			out_UTMeBox1 = -1 ;
			out_UTMnBox1 = -1 ;
		}

		public void EraseDDeg() {
			
			out_DDLatBox0 = -1 ;
			out_DDLonBox0 = -1 ;
		}

		public void EraseDMS() {
			
			out_DLatBox0 = -1 ;
			out_MLatBox0 = -1 ;
			out_SLatBox0 = -1 ;
			out_DLonBox0 = -1 ;
			out_MLonBox0 = -1 ;
			out_SLonBox0 = -1 ;
		}

		public void EraseDeg() {
			EraseDDeg();
			EraseDMS();
		}

		public void EraseAll() {
			
			EraseDDeg() ;
			EraseDMS() ;
			EraseUTM() ;
		}

		/**
		 * Builds the two-letter 100 km square code from utmz, x and y. For zone 30 and x = 500000
		 * the column value is floor(29*8 + 5) = 237, which wraps to 237 - 216 - 1 = 20, letter W.
		 */
		void MakeDigraph() {
			double Letr;
			Letr = Math.floor(((utmz - 1) * 8) + (x / 100000.0));
			Letr = Letr - (24) * Math.floor(Letr / 24) - 1;
			Digraph = Character.toString(DigraphLetrsE.charAt((int) Letr));
			Letr = Math.floor(y / 100000.0);
			if ((utmz / 2) == Math.floor(utmz / 2)) {
				Letr = Letr + 5;
			}
			// The row index wraps modulo 20, the length of DigraphLetrsN.
			Letr = Letr - (20 * Math.floor(Letr / 20));
			Digraph = Digraph + DigraphLetrsN.charAt((int) Letr);
		}

		public void DigraphtoUTM() {
		}

		/**
		 * Splits yd and xd into whole degrees, minutes and seconds of their absolute values, then
		 * puts the sign back on the degrees only; e.g. yd = -12.5 gives ydd = -12, ym = 30, ys =
		 * 0.
		 */
		public void DDtoDMS() {
			
			ydd = Math.floor(Math.abs(yd));
			ym = Math.floor(60 * (Math.abs(yd) - ydd));
			ys = 3600 * (Math.abs(yd) - ydd - (ym / 60));
			if (yd < 0) {
				ydd = -ydd;
			} // assume no 0 dd degrees = South
			xdd = Math.floor(Math.abs(xd));
			xm = Math.floor(60 * (Math.abs(xd) - xdd));
			xs = 3600 * (Math.abs(xd) - xdd - (xm / 60));
			if (xd < 0) {
				xdd = -xdd;
			} // assume no 0 dd degrees = East
		}

		/**
		 * Inverse of DDtoDMS: sums the absolute parts and takes the sign from the degree field.
		 */
		public void DMStoDD() {
			xd = Math.abs(xdd) + xm / 60 + xs / 3600;
			yd = Math.abs(ydd) + ym / 60 + ys / 3600;
			if (ydd < 0) {
				yd = -yd;
			} // assume no 0 dd degrees = South
			if (xdd < 0) {
				xd = -xd;
			} // assume no 0 dd degrees = East
		}

		public void GeogToUTM() {
			
			// e is recomputed from the current a and b, so a datum chosen with DatumSelect takes
			// effect here.
			k0 = .9996;
			b = a * (1 - f);
			e = Math.sqrt(((1 - (b / a * (b / a)))));
			lngd = xd = out_DDLonBox0;
			latd = yd = out_DDLatBox0;

			DDtoDMS(); // now need to save the converted values
			out_DLatBox0 = Math.floor(ydd);
			out_MLatBox0 = ym;
			out_SLatBox0 = Math.floor(ys * 1000) / 1000;
			out_DLonBox0 = Math.floor(xdd);
			out_MLonBox0 = xm;
			out_SLonBox0 = Math.floor(xs * 1000) / 1000;

			phi = latd * drad;
			lng = lngd * drad;
			// Six-degree zones are numbered from 180 W; e.g. longitude 38.7 gives floor(218.7 / 6)
			// + 1 = 37, and zcm below becomes 3 + 216 - 180 = 39.
			utmz = 1 + (int) Math.floor(((lngd + 180) / 6));
			int latz = 0;
			// latz is an 8-degree band index counted from -80; latitudes exactly at 72 or 84 fail
			// all three tests and keep 0.
			if (latd > -80 && latd < 72) {
				latz = (int) Math.floor((latd + 80) / 8) + 2;
			}
			if (latd > 72 && latd < 84) {
				latz = 21;
			}
			if (latd > 84) {
				latz = 23;
			}
			zcm = (3 + 6 * (utmz - 1) - 180);// central meridian of the zone
			e0 = e / Math.sqrt(1 - e * e);// called e' sometimes
			double esq = (1 - (b / a * (b / a)));
			double e0sq = e * e / (1 - e * e);
			double A, M0;

			N = (a / Math.sqrt(1 - Math.pow((e * Math.sin(phi)), 2))); // current
																		// prime
																		// vertical
																		// radius
			T = Math.pow(Math.tan(phi), 2);
			C = e0sq * Math.pow(Math.cos(phi), 2);
			// A is the longitude offset from the zone's central meridian, in radians, scaled by
			// cos(phi).
			A = (lngd - zcm) * drad * Math.cos(phi);

			// calculate M
			M = phi
					* (1 - esq * (.25 + esq * (.046875 + .01953125 * esq)));
			M = M
					- (Math.sin(2 * phi) * (esq * (.375 + esq
							* (.09375 + .0439453125 * esq))));
			M = M
					+ (Math.sin(4 * phi) * (esq * esq * (.05859375 + esq
							* .0439453125)));
			M = M - (Math.sin(6 * phi) * (esq * esq * esq * (.011393229166666666)));
			M = M * a;// ARC DISTANCE
			M0 = 0;// arc distance at 0 latitude
			// calculate UTM coordinates
			x = k0
					* N
					* A
					* (1 + A
							* A
							* ((1 - T + C) / 6 + A
									* A
									* (5 - 18 * T + T * T + 72 * C - 58
											* e0sq) / 120));// convert the x
															// value
			x = x + 500000;
			y = k0
					* ((M - M0)
							+ N
							* Math.tan(phi)
							* (A
									* A
									* (.5 + A
											* A
											* ((5 - T + 9 * C + 4 * C * C) / 24
													+ A * A * ((61 - 58 * T + T
															* T + 600 * C - 330 * e0sq)) / 720))));// convert
																									// the
																									// y
																									// value
			double yg = y + 10000000;
			// Southern latitudes give a negative y; adding 10000000 m applies the
			// southern-hemisphere false northing.
			if (y < 0) {
				y = 10000000 + y;
			}
			out_UTMzBox1 = utmz;
			out_UTMeBox1 = Math.round(x * 10) / 10.0;
			out_UTMnBox1 = Math.round(y * 10) / 10.0;
			if (phi < 0) {
				out_SHemBox = true;
			}

		}
	}

	public static MapperEngineModel.MEPoint fromDDToUTM(double lat, double lng) {

		// A new instance per call keeps conversions from sharing state; only easting and northing
		// are returned, so the zone and hemisphere are not passed back.
		UTMConverterImpl impl = new UTMConverterImpl();
		impl.out_DDLatBox0 = lat;
		impl.out_DDLonBox0 = lng;
		impl.DDtoDMS();
		impl.GeogToUTM();
		return new MapperEngineModel.MEPoint(impl.out_UTMeBox1, impl.out_UTMnBox1);

	}
}
