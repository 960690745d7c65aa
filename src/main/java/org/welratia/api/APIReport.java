/*
 * Serves any public static method of ReportRepository as a JSON report picked by name. run finds
 * the method by reflection and builds its arguments from the request parameters named like its
 * parameters. It converts to int, long or double where those are declared, passes the raw String
 * otherwise, and invokes the method. The return value becomes res, and Gson writes it by its
 * runtime type.
 */
package org.welratia.api;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.welratia.dao.ReportRepository;

/**
 * Runs the ReportRepository method named by the parameter report; each of its arguments comes
 * from the request parameter of the same name, e.g. ?report=getAuditList&user=all&date1=0&date2=0.
 */
public class APIReport extends APIBase {

    static class ReportRet extends GSONUtil.JSONRet<Object> {
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        ReportRet ret = new ReportRet();
        try {
            assertLoggedInUser(req, resp);
            ret.res = run(req);
        } catch (Exception ex) {
            // Method.invoke wraps what the report throws in InvocationTargetException; unwrapping
            // reports the report's own exception class and message.
            Throwable cause = ex instanceof InvocationTargetException ? ex.getCause() : ex;
            Logger.getLogger(APIReport.class.getName()).log(Level.SEVERE, null, cause);
            ret.error = cause.getClass().getSimpleName() + ": " + cause.getMessage();
        }
        try (ServletOutputStream out = resp.getOutputStream()) {
            resp.setContentType("application/json");
            JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
            GSONUtil.getAdapter(ReportRet.class).write(writer, ret);
            writer.close();
        }
    }

    static Object run(HttpServletRequest req) throws Exception {
        String name = req.getParameter("report");
        for (Method m : ReportRepository.class.getMethods()) {
            // The first static method with the name wins, and overloads are not told apart. A
            // missing report parameter matches nothing and ends in "Unknown report: null".
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())) {
                Parameter[] pars = m.getParameters();
                Object[] args = new Object[pars.length];
                for (int i = 0; i < pars.length; i++) {
                    String v = req.getParameter(pars[i].getName());
                    Class<?> t = pars[i].getType();
                    // A missing request parameter gives null, which passes for a String parameter
                    // but makes the numeric conversions throw.
                    args[i] = t == int.class ? Integer.valueOf(v) : t == long.class ? Long.valueOf(v)
                            : t == double.class ? Double.valueOf(v) : v;
                }
                return m.invoke(null, args);
            }
        }
        throw new Exception("Unknown report: " + name);
    }
}
