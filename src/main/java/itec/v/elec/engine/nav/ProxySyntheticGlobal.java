package itec.v.elec.engine.nav;

import com.torriza.vei.util.Delegate;
import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SGlobal;

import itec.util.PrecisionRounder;
import itec.v.StringValidator;
import itec.v.ValueInfo;
import itec.v.elec.RenderWithSpecialRules;
import itec.v.elec.SGlobalConstant;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.apache.log4j.Logger;

/**
 * Factories that wrap globals so they render or name themselves differently from the wrapped
 * global.
 */
public class ProxySyntheticGlobal {

    private static final Logger logger = Logger.getLogger(ProxySyntheticGlobal.class);
    
    /**
     * A class used to convert a value into a string with a given number of decimal places.
     */
    public static class SpecialRulesGlobal implements RenderWithSpecialRules {
        private final int fractionalDigits;

        public SpecialRulesGlobal(int fractionalDigits){
            this.fractionalDigits = fractionalDigits;
        }

        public String renderWithSpecialRules(IGlobal g, Object value, boolean uom)
        {
            // value must be a Number. Any other type throws ClassCastException, and null throws
            // NullPointerException.
            String str = PrecisionRounder.roundValueAsFormattedStringWithFixedPrecision(((Number)value).doubleValue(), fractionalDigits);
            if (uom)
            {
                // The unit is appended after a single space, using the string form of the display
                // unit.
                str += " " + g.getValueInfo().getDisplayUnit();
            }
            return str;
        }

        public String renderWithSpecialRules(IGlobal g, boolean uom)
        {
            return renderWithSpecialRules(g, g.getValue(), uom);
        }
    }
    
    
    /**
     * use a generator to create a wrapper for a particular global that overrides the renderer with the special rules code.
     * @param <T> the global's class
     * @param global the global to wrap
     * @param fractionalDigits the number of fixed decimal places to show
     * @return a wrapper global that shows the new rules
     */
    public static <T> T makeFixedPrecisionGlobal(T global, int fractionalDigits)
    {
        return Delegate.create(global, new SpecialRulesGlobal(fractionalDigits));
    }
    
    
    /**
     * produce an SGlobal that is a proxy of an existing SGlobal except we
     * return a different name than the actual global returns. If the global
     * is null a new global is created.
     */
    public static <T extends SGlobal> SGlobal makeRenamedSyntheticGlobal(T global, final String name)
    {
        // if we need to, make up a fake global, so this still works.
        final SGlobal g;
        // A null global is replaced by a constant with string validation, so the returned proxy
        // still forwards calls.
        if(global == null) {
            logger.warn("null global " + name);
            ValueInfo vi = new ValueInfo();
            vi.setValidator(new StringValidator());
            g = new SGlobalConstant(0, name, "", vi, null);
        } else {
            g = global;
        }
        
        // The proxy implements SGlobal only, so it cannot be cast to other interfaces of the
        // wrapped global. Every call except getName goes to g.
        SGlobal p = (SGlobal)Proxy.newProxyInstance(ProxySyntheticGlobal.class.getClassLoader(),
                new Class[]{SGlobal.class}, new InvocationHandler(){

                    public Object invoke(Object arg0, Method method, Object[] args) throws Throwable
                    {
                        if(method.getName().equals("getName")) //return the new name
                            return name;
                        return method.invoke(g, args); //return the delegate
                    }
            
        });
        return p;
    }
    

    /**
     * produce an SGlobal just for a particular non-changing string value that has a
     * new name and a special value. Methods other than the name, value, id, read
     * error flag, value info, equals and hashCode return null.
     */
    public static SGlobal makeRenamedSpecialValueSyntheticGlobal(final String val, final String name)
    {
        SGlobal p = (SGlobal)Proxy.newProxyInstance(SGlobal.class.getClassLoader(),
                new Class[]{SGlobal.class}, new InvocationHandler(){

                    // Methods are matched by name only, so all overloads of a listed name give the
                    // same result.
                    public Object invoke(Object arg0, Method method, Object[] args) throws Throwable
                    {
                        if(method.getName().equals("getName")) //return the new name
                            return name;
                        if(method.getName().equals("getValue"))
                            return val;
                        if(method.getName().equals("getId"))
                            return -10; //placeholder id
                        if(method.getName().equals("isReadError"))
                            return false;
                        if(method.getName().equals("getValueInfo")) {
                            // A new ValueInfo is built on every call.
                            ValueInfo vi = new ValueInfo();
                            vi.setValidator(new StringValidator());
                            return vi;
                        }
                        if(method.getName().equals("equals") && args != null && args.length == 1)
                            return arg0 == args[0];
                        if(method.getName().equals("hashCode") && (args == null || args.length == 0))
                            return System.identityHashCode(arg0);
                        return null;
                    }
            
        });
        return p;
    }
    
}
