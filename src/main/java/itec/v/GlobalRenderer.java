/*
 * Turns vehicle parameter and global values into Swing table cells, CSV text and printed table
 * cells. getTableCellRendererComponent handles cases in order: password-validated parameters go to
 * a shared password renderer, write-only parameters and read errors become red labels, missing
 * values show animated dots, boolean values go to a shared boolean renderer, and everything else
 * becomes a coloured display string. The static getDisplay* helpers let a RenderWithSpecialRules
 * global override the text and otherwise fall back to its value info. Print and PrintWithUnits
 * repeat the boolean-or-text choice for printing, where init must run before getHeight or print. A
 * static engine consumer sets RangeValidator to 6 decimal digits for global engines and 2
 * otherwise.
 */
package itec.v;

import com.torriza.vei.blue.Resources;
import com.torriza.vei.vehicle.elec.IGlobal;
import com.torriza.vei.vehicle.elec.SGlobal;
import com.torriza.vei.vehicle.elec.SParameter;
import com.torriza.vei.vehicle.uom.IValidator;
import com.torriza.vei.vehicle.uom.IValueInfo;

import itec.blue.BlueConsumerManager;
import itec.blue.SEngineConsumer;
import itec.swing.BooleanRenderer;
import itec.swing.CSVSupport;
import itec.swing.print.TablePrintable;
import itec.util.Messages;
import itec.v.elec.RenderWithSpecialRules;
import itec.v.elec.engine.SEngine;
import itec.v.elec.engine.global.IGlobalEngine;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.Timer;
import javax.swing.table.DefaultTableCellRenderer;

public class GlobalRenderer extends DefaultTableCellRenderer implements CSVSupport.Renderer
{
   private static final Messages         messages         = Messages.getMessages ( Resources.class );
   /**
    * Shared by every instance, so each call reconfigures the same component before returning it.
    */
   private static BooleanRenderer        booleanRenderer  = new BooleanRenderer ();
   private static PasswordRenderer       passwordRenderer = new PasswordRenderer ();
   /**
    * Lazily built buffer of 12 dots; prefixes of it form the animated "querying" text.
    */
   private char[]                        limboChars;
   private boolean                       disableNonEditableCells;

   /**
    * The instance initializer runs when this class is first initialised: it sets 2 decimal digits
    * as the default and registers for engine changes.
    */
   private static SEngineConsumer        engineConsumer   = new SEngineConsumer ()
   {
      {
         RangeValidator.setMaxDigitsRightOfDecimal ( 2 );
         BlueConsumerManager.registerBlueConsumer ( this );
      }

      @Override
      public void setEngine ( SEngine e )
      {
         // A null engine leaves the current digit setting unchanged.
         if ( e == null ) return;
         if ( e instanceof IGlobalEngine )
            RangeValidator.setMaxDigitsRightOfDecimal ( 6 );
         else
            RangeValidator.setMaxDigitsRightOfDecimal ( 2 );
      }
   };

   /**
    * Returns a prefix of 0 to 11 dots that grows every 100 ms and restarts every 1.2 s; for
    * example, at 12345 ms, 12345/100 = 123 and 123 % 12 = 3, giving "...".
    */
   private String getLimboText ()
   {
      if ( limboChars == null )
      {
         limboChars = new char[12];
         Arrays.fill ( limboChars, '.' );
      }
      int v = ( int ) ( ( System.currentTimeMillis () / 100 ) % limboChars.length );
      return new String ( limboChars, 0, v );
   }

   /**
    * Right-aligns cell text; the boolean constructor does not set alignment.
    */
   public GlobalRenderer ()
   {
      setHorizontalAlignment ( DefaultTableCellRenderer.RIGHT );
   }

   public GlobalRenderer ( boolean disableNonEditableCells )
   {
      setDisableNonEditableCells ( disableNonEditableCells );
   }

   /**
    * Lets the overridden method render a substituted value (dots or display string) through the
    * plain superclass path.
    */
   public Component superGetTableCellRendererComponent ( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
   {
      return super.getTableCellRendererComponent ( table, value, isSelected, hasFocus, row, column );
   }

   @Override
   public Component getTableCellRendererComponent ( final JTable table, final Object value, boolean isSelected, boolean hasFocus, final int row, final int column )
   {
      // Parameter-specific cases are checked first because they bypass the value entirely.
      if ( value instanceof SParameter )
      {
         SParameter parameter = ( SParameter ) value;
         if ( parameter.getValueInfo ().getValidator () instanceof PasswordValidator )
            return passwordRenderer.getTableCellRendererComponent ( table, value, isSelected, hasFocus, row, column );

         if ( parameter.isWriteOnly () )
         {
            final String str = messages.msg ( "GlobalRenderer.write_only" );
            JLabel label = new JLabel ( str );
            label.setForeground ( Color.red );
            label.setToolTipText ( str );
            return label;
         }
      }

      // Any value that is neither null nor an IGlobal throws ClassCastException here.
      IGlobal global = ( IGlobal ) value;

      if ( ( global instanceof SGlobal ) && ( ( SGlobal ) global ).isReadError () )
      {
         String str = ( ( SGlobal ) global ).getReadErrorMessage ();
         JLabel label = new JLabel ( str );
         label.setForeground ( Color.red );
         label.setToolTipText ( str );
         return label;
      }
      else
      {
         // A null global is treated the same as a global whose value is not yet known.
         Object v = global == null ? null : global.getValue ();

         JComponent c;
         if ( v == null )
         {
            // Each render of a still-missing value adds a one-shot listener; on the next timer
            // tick it repaints the cell, which renders it again with a longer dot prefix. The
            // animation therefore continues until a value arrives.
            c = ( JComponent ) superGetTableCellRendererComponent ( table, getLimboText (), isSelected, hasFocus, row, column );
            getTimer ().addActionListener ( new ActionListener ()
            {
               @Override
               public void actionPerformed ( ActionEvent e )
               {
                  // flash the cell
                  table.repaint ( table.getCellRect ( row, column, true ) );

                  // self-destruct
                  getTimer ().removeActionListener ( this );
               }
            } );
            c.setToolTipText ( messages.msg ( "GlobalRenderer.querying" ) );
            c.setForeground ( Color.black );
         }
         else
         {
            // Non-null here, because v comes from the global.
            IValueInfo vi = global == null ? null : global.getValueInfo ();

            // special renderer for boolean values
            if ( v != null && vi != null && vi.getValidator ().getType () == IValidator.Type.BOOLEAN )
            {
               // Assumes a boolean-typed validator is a BooleanValidator and the raw value is a
               // Long.
               Boolean b = ( ( BooleanValidator ) vi.getValidator () ).rawToDisplay ( ( Long ) v );
               return booleanRenderer.getTableCellRendererComponent ( table, b, isSelected, hasFocus, row, column );
            }

            // else use default renderer

            Object displayValue = getDisplayString ( global ); // use string version so that we can check for unknown, error, not available, etc
            // The string, rather than the raw value, is passed so the marker texts can be
            // recognised below.
            c = ( JComponent ) superGetTableCellRendererComponent ( table, displayValue, isSelected, hasFocus, row, column );

            // When enabled, cells the table reports as non-editable are drawn disabled.
            if ( isDisableNonEditableCells () ) c.setEnabled ( table.isCellEditable ( row, column ) );

            String str = ( displayValue == null ? null : displayValue.toString () );
            // The localized "not available" and "error" texts are matched ignoring case; "not
            // available" is greyed (plain text colour when selected), "error" is red, and all
            // other text uses normal or selection colours.
            if ( messages.msg ( "GlobalRenderer.not_available" ).equalsIgnoreCase ( str ) ) c.setForeground ( isSelected ? SystemColor.textText : SystemColor.textInactiveText );
            else if ( messages.msg ( "GlobalRenderer.error" ).equalsIgnoreCase ( str ) ) c.setForeground ( Color.red );
            else c.setForeground ( isSelected ? SystemColor.textHighlightText : SystemColor.textText );
            c.setToolTipText ( str );
         }
         return c;
      }
   }

   public boolean isDisableNonEditableCells ()
   {
      return disableNonEditableCells;
   }

   public void setDisableNonEditableCells ( boolean disableNonEditableCells )
   {
      this.disableNonEditableCells = disableNonEditableCells;
   }

   /**
    * Per-instance timer shared by all pending repaint listeners of this renderer.
    */
   private Timer refreshTimer;

   /**
    * Synchronized so concurrent callers create only one timer. Its own listener does nothing; it
    * exists only to fire every 100 ms for the one-shot listeners.
    */
   private synchronized Timer getTimer ()
   {
      if ( refreshTimer == null )
      {
         refreshTimer = new Timer ( 100, new ActionListener ()
         {
            @Override
            public void actionPerformed ( ActionEvent e )
            {}
         } );
         refreshTimer.start ();
      }
      return refreshTimer;
   }

   public static Boolean getBooleanValue ( IValueInfo vi, Object v )
   {
      return vi.rawToBoolean ( v );
   }

   public static Object getDisplayValue ( IGlobal g )
   {
      // Reads the global's current value; a null global throws here.
      return getDisplayValue ( g, g.getValue () );
   }

   public static Object getDisplayValue ( IGlobal g, Object v )
   {
      String s = null;
      // A non-null result from the special rules wins; null falls back to the value info's
      // raw-to-display conversion.
      if ( RenderWithSpecialRules.class.isInstance ( g ) ) s = ( ( RenderWithSpecialRules ) g ).renderWithSpecialRules ( g, v, false );
      return ( s == null ? g.getValueInfo ().rawToDisplay ( v ) : s );
   }

   public static String getDisplayString ( IGlobal g )
   {
      String s = null;
      Object v = g.getValue ();
      // This overload of the special rules takes no value and reads it from the global itself; the
      // false flag asks for text without units.
      if ( RenderWithSpecialRules.class.isInstance ( g ) ) s = ( ( RenderWithSpecialRules ) g ).renderWithSpecialRules ( g, false );
      return ( s == null ? g.getValueInfo ().rawToDisplayString ( v ) : s );
   }

   public static String getDisplayStringWithUOM ( IGlobal g )
   {
      String s = null;
      Object v = g.getValue ();
      // Same lookup as getDisplayString, but asks for text with units.
      if ( RenderWithSpecialRules.class.isInstance ( g ) ) s = ( ( RenderWithSpecialRules ) g ).renderWithSpecialRules ( g, true );
      return ( s == null ? g.getValueInfo ().rawToDisplayStringWithUnit ( v ) : s );
   }

   public Print getPrint ( int w )
   {
      return new Print ( w );
   }

   public Print getPrintWithUnits ( int w )
   {
      return new PrintWithUnits ( w );
   }

   /**
    * Chooses per value between a boolean printer and a text printer, both sized to the same width.
    */
   public static class Print implements TablePrintable.Renderer
   {
      private Object                      value              = null;
      private BooleanRenderer.Print       booleanPrintRenderer;
      protected TablePrintable.TextRenderer textRenderer;
      /**
       * Set by init; getHeight and print use whichever renderer the last init chose.
       */
      private TablePrintable.Renderer         activeRenderer     = null;

      public Print ( int w )
      {
         this.textRenderer = new TablePrintable.TextRenderer ( w, true );
         this.booleanPrintRenderer = new BooleanRenderer.Print ( true );
         this.booleanPrintRenderer.setWidth ( w );
      }

      public int getWidth ( Graphics g, Object o )
      {
         init ( o );
         // Takes the larger of both renderers' widths, so the column fits whichever renderer the
         // value ends up using.
         return Math.max ( textRenderer.getWidth ( g, value ), booleanPrintRenderer.getWidth ( g, value ) );
      }

      public int getHeight ( Graphics g, Object o )
      {
         init ( o );
         return activeRenderer.getHeight ( g, value );
      }

      public void setWidth ( int w )
      {
         booleanPrintRenderer.setWidth ( w );
         textRenderer.setWidth ( w );
      }

      public void print ( Graphics g, Object value )
      {
         init ( value );
         activeRenderer.print ( g, this.value );
      }

      public void init ( Object value )
      {
         // Cleared first so a null value does not reuse the previous value.
         this.value = null;
         if ( value == null ) activeRenderer = textRenderer;
         else
         {
            IGlobal global = ( IGlobal ) value;
            Object v = global.getValue ();
            IValueInfo vi = global.getValueInfo ();
            // Unlike on-screen rendering, a null value info falls through to the text path.
            if ( vi != null && vi.getValidator ().getType () == IValidator.Type.BOOLEAN )
            {
               this.value = getBooleanValue ( vi, v );
               activeRenderer = booleanPrintRenderer;
            }
            else
            {
               this.value = getValueObject ( global );
               activeRenderer = textRenderer;
            }
         }
      }

      /**
       * Subclasses override this to change the printed text; the default has no units.
       */
      protected Object getValueObject ( IGlobal global )
      {
         return getDisplayString ( global );
      }
   }

   public static class PrintWithUnits extends Print
   {
      public PrintWithUnits ( int w )
      {
         super ( w );
         // Replaces the text renderer built by the superclass with one created with the flag
         // false; setWidth later updates this replacement.
         this.textRenderer = new TablePrintable.TextRenderer ( w, false );
      }

      protected Object getValueObject ( IGlobal global )
      {
         return getDisplayStringWithUOM ( global );
      }
   }

   @Override
   public String toString ( Object o )
   {
      // Casting happens before the null check; null casts without error and yields null.
      IGlobal global = ( IGlobal ) o;
      if ( global == null ) return null;
      return getDisplayString ( global );
   }
}
