/*
 * Builds the Swing panel where the user picks which polygons to turn into WKT, the generalization
 * level and two output options, and pushes each choice to the shared CartoToWktController or its
 * model as soon as it is made. Six radio buttons choose the mode and are kept exclusive by
 * toggleGuiElemts, a text field passes carto ids as raw text, and a combo box maps zoom levels to
 * list indexes. A single button starts the controller on a new Thread, or asks it to stop while
 * the thread field is set. setStartWorking and setEndWorking lock and unlock the inputs around a
 * run, and setEndWorking is also what clears the thread field so the next click starts again.
 */
package com.nokia.cartotowktpoly;

import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class CartoToWktConfigPanel extends JPanel  {

	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Target of every listener in this panel. It is the Runnable the start button runs, and it
	 * also gives access to the model, the redraw call and the main component.
	 */
	private CartoToWktController m_ptrController;
	
	private JButton m_ptrStartCreatingWktPolysBtn;
	private JLabel m_ptrModeLabel;
	
	private JRadioButton m_ptrCountrySelection;
	private JRadioButton m_ptrOrder1Selection;
	private JRadioButton m_ptrOrder2Selection;
	private JRadioButton m_ptrOrder8Selection;
	private JRadioButton m_ptrBuiltupSelection;
	private JRadioButton m_ptrCartoIdInputSelection;
	private JTextField m_ptrCartoIdsInputField;
	
	private JLabel m_ptrGeneralizationLabel;
	private JComboBox<String> m_ptrGeneralizationBox;
	private JCheckBox m_ptrEnableResultDrawing;
	private JCheckBox m_ptrSaveResultInTableInsteadOfFile;
	
	/**
	 * Kept in a field because setEndWorking puts this text back on the button after a run.
	 */
	private String m_strStartCreatingWktPolysBtnText;
	/**
	 * Non-null from a start click until setEndWorking runs, and that alone decides whether the
	 * button starts or stops a run.
	 */
	private Thread m_ptrPolyCreationThread;
	
	public CartoToWktConfigPanel(CartoToWktController ptrController) {
        super();
        
        m_ptrController = ptrController;
        m_strStartCreatingWktPolysBtnText = "Start creating WKT polygon(s)";
        m_ptrPolyCreationThread = null;
        
        // initialize reads the controller's generalization level, so the controller field must be
        // assigned before this call.
        initialize();
    }

    private void initialize() {
    	
    	m_ptrModeLabel = new JLabel();
    	m_ptrModeLabel.setText("Please select mode (disputed cartos are ignored for now):");
    	
    	m_ptrCountrySelection = new JRadioButton("All Country Polygons");
    	// Min and max both fix the height at 22 while the width may range from 40 to 800; every
    	// input row uses the same bounds.
    	m_ptrCountrySelection.setMinimumSize(new Dimension(40, 22));
    	m_ptrCountrySelection.setMaximumSize(new Dimension(800, 22));
    	m_ptrCountrySelection.setSelected(true);
    	m_ptrCountrySelection.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			// The controller's mode is set first, then the widgets follow; the buttons share
    			// no ButtonGroup, so deselecting the others is left to toggleGuiElemts.
    			m_ptrController.setModeToProcess(CartoToWktSelectionType.COUNTRY);
    			toggleGuiElemts(CartoToWktSelectionType.COUNTRY);
    		}
    	});
    	
    	m_ptrOrder1Selection = new JRadioButton("All Order1 Polygons");
    	m_ptrOrder1Selection.setMinimumSize(new Dimension(40, 22));
    	m_ptrOrder1Selection.setMaximumSize(new Dimension(800, 22));
    	m_ptrOrder1Selection.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			m_ptrController.setModeToProcess(CartoToWktSelectionType.ORDER1);
    			toggleGuiElemts(CartoToWktSelectionType.ORDER1);
    		}
    	});
    	
    	m_ptrOrder2Selection = new JRadioButton("All Order2 Polygons");
    	m_ptrOrder2Selection.setMinimumSize(new Dimension(40, 22));
    	m_ptrOrder2Selection.setMaximumSize(new Dimension(800, 22));
    	m_ptrOrder2Selection.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			m_ptrController.setModeToProcess(CartoToWktSelectionType.ORDER2);
    			toggleGuiElemts(CartoToWktSelectionType.ORDER2);
    		}
    	});
    	
    	m_ptrOrder8Selection = new JRadioButton("All Order8 Polygons");
    	m_ptrOrder8Selection.setMinimumSize(new Dimension(40, 22));
    	m_ptrOrder8Selection.setMaximumSize(new Dimension(800, 22));
    	m_ptrOrder8Selection.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			m_ptrController.setModeToProcess(CartoToWktSelectionType.ORDER8);
    			toggleGuiElemts(CartoToWktSelectionType.ORDER8);
    		}
    	});
    	
    	m_ptrBuiltupSelection = new JRadioButton("All Builtup Polygons");
    	m_ptrBuiltupSelection.setMinimumSize(new Dimension(40, 22));
    	m_ptrBuiltupSelection.setMaximumSize(new Dimension(800, 22));
    	m_ptrBuiltupSelection.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			m_ptrController.setModeToProcess(CartoToWktSelectionType.BUILTUP);
    			toggleGuiElemts(CartoToWktSelectionType.BUILTUP);
    		}
    	});
    	
    	m_ptrCartoIdInputSelection = new JRadioButton("CartoID(s) seperated with comma:");
    	m_ptrCartoIdInputSelection.setMinimumSize(new Dimension(40, 22));
    	m_ptrCartoIdInputSelection.setMaximumSize(new Dimension(800, 22));
    	m_ptrCartoIdInputSelection.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			m_ptrController.setModeToProcess(CartoToWktSelectionType.CARTO_IDS);
    			toggleGuiElemts(CartoToWktSelectionType.CARTO_IDS);
    		}
    	});
    	
    	m_ptrCartoIdsInputField = new JTextField();
    	m_ptrCartoIdsInputField.setMinimumSize(new Dimension(40, 22));
    	m_ptrCartoIdsInputField.setMaximumSize(new Dimension(800, 22));
    	m_ptrCartoIdsInputField.addKeyListener(new KeyListener() {
			public void keyReleased(KeyEvent e) {
				// Sends the whole field text after every key release, so the controller always
				// holds the latest text; splitting it into ids is left to the controller.
				m_ptrController.setCartoIdsToProcess(m_ptrCartoIdsInputField.getText());
			}
			public void keyPressed(KeyEvent e) {}
			public void keyTyped(KeyEvent e) {}
		});
    	m_ptrCartoIdsInputField.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			// Pressing Enter sends the same full text again through the action event.
    			m_ptrController.setCartoIdsToProcess(m_ptrCartoIdsInputField.getText());
    		}
    	});
    	
    	m_ptrGeneralizationLabel = new JLabel("Generalize Polygon(s) to NLP zoom level:");
    	m_ptrGeneralizationBox = new JComboBox<String>();
    	// The items run from 20 down to 1, one per index, so a level's index is the first item's
    	// level minus that level.
    	m_ptrGeneralizationBox.addItem("20 - ungeneralized");
    	m_ptrGeneralizationBox.addItem("19");
    	m_ptrGeneralizationBox.addItem("18");
    	m_ptrGeneralizationBox.addItem("17");
    	m_ptrGeneralizationBox.addItem("16");
    	m_ptrGeneralizationBox.addItem("15");
    	m_ptrGeneralizationBox.addItem("14");
    	m_ptrGeneralizationBox.addItem("13");
    	m_ptrGeneralizationBox.addItem("12");
    	m_ptrGeneralizationBox.addItem("11");
    	m_ptrGeneralizationBox.addItem("10");
    	m_ptrGeneralizationBox.addItem("9");
    	m_ptrGeneralizationBox.addItem("8");
    	m_ptrGeneralizationBox.addItem("7");
    	m_ptrGeneralizationBox.addItem("6");
    	m_ptrGeneralizationBox.addItem("5");
    	m_ptrGeneralizationBox.addItem("4");
    	m_ptrGeneralizationBox.addItem("3");
    	m_ptrGeneralizationBox.addItem("2");
    	m_ptrGeneralizationBox.addItem("1");
    	// The list order gives index = UNGENERALIZED_LEVEL - level; for example, a level three
    	// below UNGENERALIZED_LEVEL selects index 3. A result below -1 or past the last item makes
    	// setSelectedIndex throw IllegalArgumentException.
    	int iSelectedIndex = CartoIdExtractionMain.UNGENERALIZED_LEVEL - m_ptrController.getGeneralizationLevel();
    	m_ptrGeneralizationBox.setSelectedIndex(iSelectedIndex);
    	m_ptrGeneralizationBox.setMinimumSize(new Dimension(40, 22));
    	m_ptrGeneralizationBox.setMaximumSize(new Dimension(800, 22));
    	m_ptrGeneralizationBox.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			// The inverse of the mapping above: index 0 gives UNGENERALIZED_LEVEL, and index 5
    			// gives UNGENERALIZED_LEVEL - 5.
    			int iGeneralizationLevel = CartoIdExtractionMain.UNGENERALIZED_LEVEL - m_ptrGeneralizationBox.getSelectedIndex();
    			m_ptrController.setGeneralizationLevel(iGeneralizationLevel);
    		}
    	});
    	
    	m_ptrEnableResultDrawing = new JCheckBox();
        m_ptrEnableResultDrawing.setText("Draw Polygon Result");
        m_ptrEnableResultDrawing.setSelected(true);
    	// Sets the model to match the checkbox's initial state, so the GUI and the model agree
    	// before any click.
    	m_ptrController.getModel().setDrawResult(true);
    	m_ptrEnableResultDrawing.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			m_ptrController.getModel().setDrawResult(m_ptrEnableResultDrawing.isSelected());
    			// Redraws at once, so switching drawing on or off shows without waiting for a run.
    			m_ptrController.redraw();
    		}
    	});
    	
    	m_ptrSaveResultInTableInsteadOfFile = new JCheckBox();
    	m_ptrSaveResultInTableInsteadOfFile.setText("Save Result in Table instead of file");
    	m_ptrSaveResultInTableInsteadOfFile.setSelected(false);
    	// As with drawing, the model is set to match the unchecked box so both start at false.
    	m_ptrController.getModel().setSaveResultInTableInsteadOfFile(false);
    	m_ptrSaveResultInTableInsteadOfFile.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			m_ptrController.getModel().setSaveResultInTableInsteadOfFile(m_ptrSaveResultInTableInsteadOfFile.isSelected());
    		}
    	});
    	
    	m_ptrStartCreatingWktPolysBtn = new JButton();
    	m_ptrStartCreatingWktPolysBtn.setText(m_strStartCreatingWktPolysBtnText);
    	m_ptrStartCreatingWktPolysBtn.addActionListener(new java.awt.event.ActionListener() {
    		public void actionPerformed(java.awt.event.ActionEvent evt) {
    			
    			// Null means no run is in progress, so this click starts one; any other value
    			// makes the click a stop request.
    			if (m_ptrPolyCreationThread == null) {

    				// Clears under the list's own monitor, the object other code sharing this list
    				// can synchronize on, so the old results are gone before the new thread
    				// starts.
    				synchronized (m_ptrController.getModel().getResultPolysForDrawing()) {
    					m_ptrController.getModel().getResultPolysForDrawing().clear();
    				}
    				
    				// A new Thread is made for each run, because a Thread can be started only
    				// once; the controller itself is the Runnable.
    				m_ptrPolyCreationThread = new Thread(m_ptrController);
    				m_ptrPolyCreationThread.start();
    				
    			} else {
    				// Only asks the controller to stop. The thread field stays set, so every later
    				// click also lands here until setEndWorking clears it.
    				m_ptrController.stopCreateWktPolygons();
    				m_ptrController.redraw();
    			}
    		}
    	});
    	
    	// Sets the starting widget state: Country selected, the id field empty and disabled. Only
    	// the widgets change; the controller's mode is not touched here.
    	toggleGuiElemts(CartoToWktSelectionType.INVALID);
    	
    	// Horizontally all rows form one leading-aligned column. Each row except the mode label
    	// uses the component's own minimum width, a preferred width of 126 and may grow to
    	// Short.MAX_VALUE.
    	GroupLayout thisLayout = new GroupLayout(this);
    	this.setLayout(thisLayout);
    	thisLayout.setHorizontalGroup(thisLayout.createSequentialGroup()
    	    	.addContainerGap()
    	    	.addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrModeLabel)
    	        	.addComponent(m_ptrCountrySelection, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrOrder1Selection, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrOrder2Selection, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrOrder8Selection, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrBuiltupSelection, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrCartoIdInputSelection, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrCartoIdsInputField, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrGeneralizationLabel, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrGeneralizationBox, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrEnableResultDrawing, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrSaveResultInTableInsteadOfFile, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE)
    	        	.addComponent(m_ptrStartCreatingWktPolysBtn, GroupLayout.DEFAULT_SIZE, 126, Short.MAX_VALUE))
    	        .addContainerGap());
    	// Vertically the rows are stacked in order, with related-size gaps at the top, before the
    	// generalization rows, before the checkboxes, before the button and at the bottom.
    	thisLayout.setVerticalGroup(thisLayout.createSequentialGroup()
    	    	.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
    	    	.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
    	    	.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
    	    	.addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrModeLabel))
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrCountrySelection))
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrOrder1Selection))
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrOrder2Selection))
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrOrder8Selection))
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrBuiltupSelection))
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrCartoIdInputSelection))
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrCartoIdsInputField))
    	        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrGeneralizationLabel))
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrGeneralizationBox))
    	        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrEnableResultDrawing))
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrSaveResultInTableInsteadOfFile))
    	        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
    	        .addGroup(thisLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
    	        	.addComponent(m_ptrStartCreatingWktPolysBtn))
    	        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED));
    	
    }
    
    public void setStartWorking() {
    	// Disables every input while a run is in progress, so settings cannot change mid-run; only
    	// the button stays enabled, now labelled for stopping.
    	m_ptrStartCreatingWktPolysBtn.setText("Stop creating WKT polyon(s)");
    	
    	m_ptrModeLabel.setEnabled(false);
    	m_ptrCountrySelection.setEnabled(false);
    	m_ptrOrder1Selection.setEnabled(false);
    	m_ptrOrder2Selection.setEnabled(false);
    	m_ptrOrder8Selection.setEnabled(false);
    	m_ptrBuiltupSelection.setEnabled(false);
    	m_ptrCartoIdInputSelection.setEnabled(false);
    	m_ptrCartoIdsInputField.setEnabled(false);
    	m_ptrGeneralizationLabel.setEnabled(false);
    	m_ptrGeneralizationBox.setEnabled(false);
    	m_ptrEnableResultDrawing.setEnabled(false);
    	m_ptrSaveResultInTableInsteadOfFile.setEnabled(false);
    	
    }
    
    public void setEndWorking() throws Exception {
    	// Clearing the field is what lets the next button click start a new run instead of sending
    	// another stop request.
    	m_ptrPolyCreationThread = null;
    	m_ptrStartCreatingWktPolysBtn.setText(m_strStartCreatingWktPolysBtnText);
    	
    	m_ptrModeLabel.setEnabled(true);
    	m_ptrCountrySelection.setEnabled(true);
    	m_ptrOrder1Selection.setEnabled(true);
    	m_ptrOrder2Selection.setEnabled(true);
    	m_ptrOrder8Selection.setEnabled(true);
    	m_ptrBuiltupSelection.setEnabled(true);
    	m_ptrCartoIdInputSelection.setEnabled(true);
    	// The id field is enabled again only in carto-id mode, the same state toggleGuiElemts
    	// leaves; its text is kept from before the run.
    	if (m_ptrCartoIdInputSelection.isSelected())
    		m_ptrCartoIdsInputField.setEnabled(true);
    	m_ptrGeneralizationLabel.setEnabled(true);
    	m_ptrGeneralizationBox.setEnabled(true);
    	m_ptrEnableResultDrawing.setEnabled(true);
    	m_ptrSaveResultInTableInsteadOfFile.setEnabled(true);

    	// Runs last, after the inputs are unlocked; any exception it raises reaches the caller
    	// through the throws clause.
    	m_ptrController.getMainComponent().map.readTablesAndForeignKeys();
    }
    
    /**
     * The radio buttons are not in a ButtonGroup, so exclusivity is enforced here by deselecting
     * every other button. The chosen button is selected again, because a second click on it
     * deselects it; INVALID selects Country. Every branch clears the id field, so switching modes
     * discards any ids typed there.
     */
    private void toggleGuiElemts(CartoToWktSelectionType eCurrSelectedType) {
    	
    	// INVALID ends in the same state as COUNTRY, which is how the panel is first shown.
    	if (eCurrSelectedType == CartoToWktSelectionType.INVALID) {
    		m_ptrCountrySelection.setSelected(true);
    		m_ptrOrder1Selection.setSelected(false);
        	m_ptrOrder2Selection.setSelected(false);
        	m_ptrOrder8Selection.setSelected(false);
        	m_ptrBuiltupSelection.setSelected(false);
        	m_ptrCartoIdInputSelection.setSelected(false);
        	m_ptrCartoIdsInputField.setText("");
        	m_ptrCartoIdsInputField.setEnabled(false);
    	}
    	else if (eCurrSelectedType == CartoToWktSelectionType.COUNTRY) {
    		m_ptrCountrySelection.setSelected(true);
    		m_ptrOrder1Selection.setSelected(false);
        	m_ptrOrder2Selection.setSelected(false);
        	m_ptrOrder8Selection.setSelected(false);
        	m_ptrBuiltupSelection.setSelected(false);
        	m_ptrCartoIdInputSelection.setSelected(false);
        	m_ptrCartoIdsInputField.setText("");
        	m_ptrCartoIdsInputField.setEnabled(false);
    	}
    	else if (eCurrSelectedType == CartoToWktSelectionType.ORDER1) {
    		m_ptrOrder1Selection.setSelected(true);
    		m_ptrCountrySelection.setSelected(false);
        	m_ptrOrder2Selection.setSelected(false);
        	m_ptrOrder8Selection.setSelected(false);
        	m_ptrBuiltupSelection.setSelected(false);
        	m_ptrCartoIdInputSelection.setSelected(false);
        	m_ptrCartoIdsInputField.setText("");
        	m_ptrCartoIdsInputField.setEnabled(false);
    	}
    	else if (eCurrSelectedType == CartoToWktSelectionType.ORDER2) {
    		m_ptrOrder2Selection.setSelected(true);
    		m_ptrCountrySelection.setSelected(false);
        	m_ptrOrder1Selection.setSelected(false);
        	m_ptrOrder8Selection.setSelected(false);
        	m_ptrBuiltupSelection.setSelected(false);
        	m_ptrCartoIdInputSelection.setSelected(false);
        	m_ptrCartoIdsInputField.setText("");
        	m_ptrCartoIdsInputField.setEnabled(false);
    	}
    	else if (eCurrSelectedType == CartoToWktSelectionType.ORDER8) {
    		m_ptrOrder8Selection.setSelected(true);
    		m_ptrCountrySelection.setSelected(false);
        	m_ptrOrder1Selection.setSelected(false);
        	m_ptrOrder2Selection.setSelected(false);
        	m_ptrBuiltupSelection.setSelected(false);
        	m_ptrCartoIdInputSelection.setSelected(false);
        	m_ptrCartoIdsInputField.setText("");
        	m_ptrCartoIdsInputField.setEnabled(false);
    	}
    	else if (eCurrSelectedType == CartoToWktSelectionType.BUILTUP) {
    		m_ptrBuiltupSelection.setSelected(true);
    		m_ptrCountrySelection.setSelected(false);
        	m_ptrOrder1Selection.setSelected(false);
        	m_ptrOrder2Selection.setSelected(false);
        	m_ptrOrder8Selection.setSelected(false);
        	m_ptrCartoIdInputSelection.setSelected(false);
        	m_ptrCartoIdsInputField.setText("");
        	m_ptrCartoIdsInputField.setEnabled(false);
    	}
    	else if (eCurrSelectedType == CartoToWktSelectionType.CARTO_IDS) {
    		// The only branch that enables the id field. It still clears the field, so ids have to
    		// be typed after this mode is chosen.
    		m_ptrCartoIdInputSelection.setSelected(true);
    		m_ptrCountrySelection.setSelected(false);
        	m_ptrOrder1Selection.setSelected(false);
        	m_ptrOrder2Selection.setSelected(false);
        	m_ptrOrder8Selection.setSelected(false);
        	m_ptrBuiltupSelection.setSelected(false);
        	m_ptrCartoIdsInputField.setText("");
        	m_ptrCartoIdsInputField.setEnabled(true);
    	}
    }
}
