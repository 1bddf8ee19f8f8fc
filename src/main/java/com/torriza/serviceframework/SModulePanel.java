package com.torriza.serviceframework;

import com.torriza.serviceframework.sessions.Element;
import com.torriza.serviceframework.sessions.SFTableElement;
import com.torriza.serviceframework.sessions.SFTablePanelElement;

import itec.swing.SortedTable;
import itec.util.adapter.Bus;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * Panel that shows a ModuleTableModel in a sorted table inside a scroll pane, and takes its bus
 * through setBus as a registered consumer.
 */
public class SModulePanel extends JPanel
implements BusConsumer, Element.Provider<SModulePanel> {
    public static class SMPElement extends SFTablePanelElement<SModulePanel, SFTableElement> {
        public SMPElement() { }
        public SMPElement(SModulePanel p) {
            super(SFTableElement.class, p);
        }
        /**
         * Hands the element this panel's module table, creating the table on first use.
         */
        @Override
        protected SortedTable getTable(SModulePanel p) {
            return p.getModuleTable();
        }
    }
    
	private static final long serialVersionUID = -7206096542579285948L;
	private JScrollPane jScrollPane = null;  
	private SortedTable moduleTable = null;  
	private ModuleTableModel moduleTableModel = null;  //  @jve:decl-index=0:

	/**
	 * This is the default constructor
	 */
	public SModulePanel() {
		super();
		initialize();
		// Registration follows initialize, so the panel is fully built before the consumer manager
		// can reach it.
		SFConsumerManager.getInstance().registerAsConsumer(this);
	}
	
	@Override
    public Element<SModulePanel> getElement() {
	    // Each call builds a new element around this panel.
	    return new SMPElement(this);
	}
	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getModuleTable());
		}
		return jScrollPane;
	}
	/**
	 * This method initializes moduleTable	
	 * 	
	 * @return itec.swing.SortedTable	
	 */
	private SortedTable getModuleTable() {
		if (moduleTable == null) {
			moduleTable = new SortedTable();
		   	moduleTable.setBasePreferences(new SFTableElement());
			moduleTable.setName(getClass(),"Modules");
			moduleTable.setToolTipColumn(-1);
			moduleTable.setModel(getModuleTableModel());
			// Protocol, count and interval stay in the model but are taken out of the table view.
			moduleTable.removeModelColumns(new int[] {
					ModuleTableModel.Columns.PROTOCOL_COL.ordinal(),
					ModuleTableModel.Columns.COUNT_COL.ordinal(),
					ModuleTableModel.Columns.INTERVAL_COL.ordinal(),
			});
			moduleTable.setPreferredCharWidths(new int[] {6,2,20,12,6,6});
			
		}
		return moduleTable;
	}
	/**
	 * This method initializes moduleTableModel	
	 * 	
	 * @return com.torriza.serviceframework.ModuleTableModel	
	 */
	public ModuleTableModel getModuleTableModel() {
		if (moduleTableModel == null) {
			moduleTableModel = new ModuleTableModel();
			moduleTableModel.setHex(false);
		}
		return moduleTableModel;
	}

	

	
	
	


	
	
	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
        this.setSize(311, 205);
        this.setLayout(new BorderLayout());
        this.add(getJScrollPane(), BorderLayout.CENTER);
	}

	


    @Override
    public void setBus(Bus bus) {
        // The model takes the bus on the calling thread, while clearing its rows is posted to the
        // event dispatch thread because the model backs a Swing table.
        getModuleTableModel().setBus(bus);
        SwingUtilities.invokeLater(new Runnable(){
            @Override
            public void run() {
                getModuleTableModel().clear();
            }});
        
    }

}  //  @jve:decl-index=0:visual-constraint="10,10"
