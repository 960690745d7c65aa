/*
 * Renders a Velocity template read from a file, with the model bound as $model. The SQL variant
 * first rewrites every $model reference that lies between a pair of single quotes into
 * $esc.sql(...), with an EscapeTool bound as $esc, so those values are SQL-escaped as they are
 * substituted.
 */
package org.welratia.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.tools.generic.EscapeTool;

public class VelocityEvaluate {

	/**
	 * Matches $model and any dotted property chain after it, such as $model.a.b.
	 */
	static Pattern templateVarPattern = Pattern.compile(
			"\\$model(\\.[a-zA-Z][a-zA-Z0-9_]*)*");

	static class MatchRegion {
		public MatchRegion(int start, int end) {
			super();
			this.start = start;
			this.end = end;
		}

		public int start;
		public int end;
	}

	public static void initialize()  {	
	}

	public static String evaluateSqlTemplate(String template,Object model) throws FileNotFoundException, IOException {

		VelocityContext context = new VelocityContext();
		context.put("model", model);
		context.put("esc", new EscapeTool());

		String templateText = FileUtils.readFileToString(
				new File(template), "utf-8");

		// wrap $model references inside quoted SQL literals with $esc.sql(...)
		int prev = -1;
		// Scans right to left: the first quote seen is stored in prev as the closing one, and the
		// next opens the pair. Splicing only changes text from i rightward, so the indices still
		// to be scanned stay valid.
		for (int i = templateText.length() - 1; i >= 0; i--) {
			char ch = templateText.charAt(i);
			if (ch == '\'') {
				if (prev == -1) {
					prev = i;
				} else {

					String strData = templateText.substring(i + 1, prev);

					Matcher m = templateVarPattern.matcher(strData);
					List<MatchRegion> matches = new ArrayList<MatchRegion>();
					while (m.find()) {
						matches.add(new MatchRegion(m.start(), m.end()));
					}
					if (matches.size() > 0) {
						// Regions are rewritten last to first so earlier offsets stay valid; e.g.
						// 'id $model.x' becomes 'id $esc.sql($model.x)'.
						for (int k = matches.size() - 1; k >= 0; k--) {
							MatchRegion r = matches.get(k);
							strData = strData.substring(0, r.start) + "$esc.sql("
									+ strData.substring(r.start, r.end) 
									+ ")" + strData.substring(r.end, strData.length());
						}
						templateText = templateText.substring(0, i) + "'"
								+ strData + "'"
								+ templateText.substring(prev + 1, templateText.length());
					}
					prev = -1;
				}
			}
		}

		StringWriter sw = new StringWriter();
		Velocity.evaluate(context, sw, "temp_template", templateText);

		return sw.toString();

	}
	/**
	 * Reads the file as UTF-8 and renders it without the escaping rewrite.
	 */
	public static String evaluateTemplate(String template,Object model) throws FileNotFoundException, IOException {
		VelocityContext context = new VelocityContext();
		context.put("model", model);

		try (FileInputStream input = new FileInputStream(new File(template));
			 InputStreamReader reader = new InputStreamReader(input, "UTF-8")) {
			StringWriter sw = new StringWriter();
			Velocity.evaluate(context, sw, "temp_template", reader);
			return sw.toString();
		}

	}

}
