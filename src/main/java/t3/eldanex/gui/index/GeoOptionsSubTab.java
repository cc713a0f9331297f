/*
 * Scrollable sub-tab that edits an index definition's geospatial options: 2D lower and upper
 * bounds and bit precision, the 2dsphere version, and the geoHaystack bucket size. Every input,
 * when changed, calls applyParentState and then refreshTab. loadValue fills the controls from a
 * copy of the parent's model, validate checks that non-empty texts parse as numbers, and saveTo
 * writes the parsed values back into an IndexDefinition. Instances come from forParent, which
 * reuses one already found for the same parent, or from GeoOptionsSubTabFactory when saved state
 * is restored.
 */
package t3.eldanex.gui.index;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

import t3.eldanex.gui.index.model.IndexDefinition;
import t3.eldanex.gui.index.support.GeoOptionsValidator;
import t3.utils.swt.GridDataBuilder;
import t3.utils.swt.ItemUtils;
import t3.utils.swt.LayoutFactory;
import t3.utils.widgets.WidgetFactory;
import t3.utils.state.ShellEventListener;
import t3.utils.state.StateContext;
import t3.utils.state.TabState;
import t3.utils.connman.version.ServerVersion;
import t3.utils.TextValues;
import t3.utils.gui.dialogs.MessageDialogs;

public class GeoOptionsSubTab extends IndexSubTab implements ShellEventListener {
    private static final String tabName = "Geo Options";
    private final Text lowerBoundText;
    private final Text upperBoundText;
    private final Text bitPrecisionText;
    private final Combo sphereVersionCombo;
    private final Text bucketSizeText;
    /**
     * Same string GeoOptionsSubTabFactory returns from getType.
     */
    private static final String typeName = "IndexGeoOptionsSubTab";

    /**
     * Restore path: the parent tab is read from the context key parentIndexTab, the same key
     * forParent builds its lookup context with, and setupView runs only after every widget exists.
     */
    GeoOptionsSubTab( GeoOptionsSubTabFactory factory, StateContext context ) {
        this( (IndexTab)context.get( "parentIndexTab" ) );
        setupView();
    }

    /**
     * Only when no sub-tab is found for this parent is a new one built and initialized, so one
     * that is found is returned as is.
     */
    public static GeoOptionsSubTab forParent( IndexTab parentTab ) {
        //return subtab, instantiating if necessary
        StateContext context = new StateContext( "parentIndexTab", parentTab );
        GeoOptionsSubTab subTab
                = (GeoOptionsSubTab)ShellEventListener.find( GeoOptionsSubTab.class, context );

        if( subTab == null ) {
            subTab = new GeoOptionsSubTab( parentTab );
            subTab.initialize();
        }

        return subTab;
    }

    private GeoOptionsSubTab( IndexTab parentTab ) {
        // V_SCROLL gives the vertical scrollbar that the content set at the end of this
        // constructor scrolls inside.
        super( parentTab, SWT.V_SCROLL );

        this.setLayoutData( GridDataBuilder.builder()
            .sizeHint( 4, 4 )
            .span( 1, 1 )
            .grab( true, true )
            .build());

        Composite groupsComposite = new Composite( this, SWT.NONE );
        groupsComposite.setLayout( LayoutFactory.gridLayout()
            .margin( 4 )
            .equalWidth( false )
            .build());

        // Every row takes four cells: a heading spans them all (here this label plus a three-cell
        // filler), and each option row is a blank cell, a caption, the input and its note.
        Label d2Label = new Label( groupsComposite, SWT.NONE );
        d2Label.setText( "2D:" );

        Label separator = new Label( groupsComposite, SWT.NONE );
        separator.setLayoutData( GridDataBuilder.builder()
            .sizeHint( 4, 4 )
            .span( 3, 1 )
            .grab( true, false )
            .build());

        new Label( groupsComposite, SWT.NONE );

        Label lowerBoundLabel = new Label( groupsComposite, SWT.NONE );
        lowerBoundLabel.setText( "Lower Bound:" );

        lowerBoundText = (Text)WidgetFactory.TEXT_FIELD.createWidget( groupsComposite );
        lowerBoundText.setLayoutData( GridDataBuilder.builder()
                .sizeHint( 4, 4 )
                .grab( true, false )
                .build());
        lowerBoundText.addFocusListener( parentTab.getFocusListener());
        // Every keystroke pushes state to the parent and refreshes, so the parent follows the text
        // as it is typed, not only when focus leaves.
        lowerBoundText.addModifyListener( me -> {
            this.applyParentState( parentTab );
            refreshTab();
        });
        registerControl( lowerBoundText, "2DlowerBound" );

        ItemUtils.addNote( groupsComposite,"By default, a 2d index assumes longitude and latitude and" +
		" has boundaries of -180 inclusive and 180 non-inclusive. If documents contain" +
		" coordinate data outside of the specified range, MongoDB returns an error.\n\n" +
		"You can build a 2d geospatial index with a location range other than the default" +
		" by specifying a different lower and upper bound.", 400 );

        new Label( groupsComposite, SWT.NONE );

        Label upperBoundLabel = new Label( groupsComposite, SWT.NONE );
        upperBoundLabel.setText( "Upper Bound:" );

        upperBoundText = (Text)WidgetFactory.TEXT_FIELD.createWidget( groupsComposite );
        upperBoundText.setLayoutData( GridDataBuilder.builder()
                .sizeHint( 4, 4 )
                .grab( true, false )
                .build());
        upperBoundText.addFocusListener( parentTab.getFocusListener());
        // Same update path as the lower bound.
        upperBoundText.addModifyListener( me -> {
            this.applyParentState( parentTab );
            refreshTab();
        });
        registerControl( upperBoundText, "2DupperBound" );

        ItemUtils.addNote( groupsComposite,"By default, a 2d index assumes longitude and latitude and" +
		" has boundaries of -180 inclusive and 180 non-inclusive. If documents contain" +
		" coordinate data outside of the specified range, MongoDB returns an error.\n\n" +
		"You can build a 2d geospatial index with a location range other than the default" +
		" by specifying a different lower and upper bound.", 400 );

        new Label( groupsComposite, SWT.NONE );

        Label bitPrecisionlabel = new Label( groupsComposite, SWT.NONE );
        bitPrecisionlabel.setText( "Bit Precision:" );

        bitPrecisionText = (Text)WidgetFactory.TEXT_FIELD.createWidget( groupsComposite );
        bitPrecisionText.setLayoutData( GridDataBuilder.builder()
                .sizeHint( 4, 4 )
                .grab( true, false )
                .build());
        bitPrecisionText.addFocusListener( parentTab.getFocusListener());
        bitPrecisionText.addModifyListener( me -> {
            this.applyParentState( parentTab );
            refreshTab();
        });
        registerControl( bitPrecisionText, "2DbitPrecision" );

        ItemUtils.addNote( groupsComposite,"By default, a 2d index on legacy coordinate pairs uses" +
		" 26 bits of precision, which is roughly equivalent to 60 centimeters of" +
		" precision using the default range of -180 to 180. Precision is measured by" +
		" the size in bits of the geohash values used to store location data. You can" +
		" configure geospatial indexes with up to 32 bits of precision.", 400 );

        Label d2spherelabel = new Label( groupsComposite, SWT.NONE );
        d2spherelabel.setText( "2D Sphere:" );
        d2spherelabel.setLayoutData( GridDataBuilder.builder()
                .sizeHint( 4, 4 )
                .span( 4, 1 )
                .grab( true, false )
                .build() );

        new Label( groupsComposite, SWT.NONE );
        Label sphereVerLabel = new Label( groupsComposite, SWT.NONE );
        sphereVerLabel.setText( "Sphere Version:" );

        sphereVersionCombo = (Combo)WidgetFactory.COMBO_BOX.createWidget( groupsComposite );
        sphereVersionCombo.setLayoutData( GridDataBuilder.builder()
                .sizeHint( 4, 4 )
                .grab( true, false )
                .build());
        sphereVersionCombo.add("(default)");
        sphereVersionCombo.add("Version 1");
        sphereVersionCombo.add("Version 2");
        // Version 3 is offered only when the parent supports server 3.2. The combo index equals
        // the version number, and index 0 means no explicit version.
        if ( parentTab.supportsVersion( ServerVersion.of( 3, 2 ))) {
            sphereVersionCombo.add("Version 3");
        }
        // Starts on (default) until loadValue selects the stored version.
        sphereVersionCombo.select( 0 );
        sphereVersionCombo.addFocusListener( parentTab.getFocusListener());
        // The combo uses a selection listener that runs the same applyParentState and refreshTab
        // pair as the text fields.
        sphereVersionCombo.addSelectionListener( new GeoOptionsChangeListener( this, parentTab ) );
        registerControl( sphereVersionCombo, "2DsphereVersion" );

        ItemUtils.addNote( groupsComposite,"Choose the version of the 2dsphere index." +
		" MongoDB 2.6 introduced version 2 of 2dsphere indexes." +
		" Version 2 is the default version of 2dsphere indexes created in MongoDB 2.6.", 400 );

        Label bHeader = new Label( groupsComposite, SWT.NONE );
        bHeader.setText( "Geo Haystack:" );
        bHeader.setLayoutData( GridDataBuilder.builder()
                .sizeHint( 4, 4 )
                .span( 4, 1 )
                .grab( true, false )
                .build() );

        new Label( groupsComposite, SWT.NONE );
        Label bucketSizeLabel = new Label( groupsComposite, SWT.NONE );
        bucketSizeLabel.setText( "Bucket Size:" );

        bucketSizeText = (Text)WidgetFactory.TEXT_FIELD.createWidget( groupsComposite );
        bucketSizeText.setLayoutData( GridDataBuilder.builder()
                .sizeHint( 4, 4 )
                .grab( true, false )
                .build());
        bucketSizeText.addFocusListener( parentTab.getFocusListener());
        bucketSizeText.addModifyListener( me -> {
            this.applyParentState( parentTab );
            refreshTab();
        });
        registerControl( bucketSizeText, "2DbucketSize" );

        ItemUtils.addNote( groupsComposite,"You must specify the bucketSize option when creating a" +
        " geoHaystack index. A bucketSize of 5 creates an index that groups location values" +
        " that are within 5 units from a specified longitude and latitude." +
        " The bucketSize determines the granularity of the index." +
		" As of MongoDB 4.4, Bucket Size/geoHaystack is deprecated.", 400 );

        // Content and minimum size are set after all rows exist, so the computed size covers every
        // row and the scrollbar appears once the tab is shorter than that.
        setContent( groupsComposite );
        setExpandHorizontal( true );
        setExpandVertical(true);
        setMinSize( groupsComposite.computeSize( SWT.DEFAULT, SWT.DEFAULT ));
    }

    @Override
    public String getTabName() {
        return tabName;
    }

    /**
     * Switches all five inputs together, while captions and notes stay as they are.
     */
    @Override
    public void applyEnabled( boolean enabled ){
        lowerBoundText.setEnabled( enabled );
        upperBoundText.setEnabled( enabled );
        bitPrecisionText.setEnabled( enabled );
        sphereVersionCombo.setEnabled( enabled );
        bucketSizeText.setEnabled( enabled );
    }

    /**
     * Each option is written only when its control is not hidden, so a hidden option leaves the
     * model's value untouched. Blank or unparseable text becomes null: "5" stores 5.0 as bucket
     * size, while "abc" stores null. validate is what rejects the latter before saving.
     */
    @Override
    public void saveTo( IndexDefinition model ){
        if( !ItemUtils.isHidden( bucketSizeText )){
            String bucketSizeData = bucketSizeText.getText();
            Double bucketSize = null;
            if ( !StringUtils.isBlank( bucketSizeData )) {
                try{
                    bucketSize = Double.parseDouble( bucketSizeData );
                }
                catch( NumberFormatException ex ) {}
            }

            model.setBucketSize( bucketSize );
        }
        if( !ItemUtils.isHidden( sphereVersionCombo )){
            // The selection index maps straight to the version: index 0, the (default) entry,
            // becomes null, and index 2 stores version 2.
            Integer sphereVersion = sphereVersionCombo.getSelectionIndex();
            if ( sphereVersion == 0 ) {
                sphereVersion = null;
            }
            model.setSphereIndexVersion( sphereVersion );
        }
        if( !ItemUtils.isHidden( bitPrecisionText )){
            String bitPrecisionData = bitPrecisionText.getText();
            Integer bitPrecision = null;
            if ( !StringUtils.isBlank( bitPrecisionData )) {
                try{
                    bitPrecision = Integer.parseInt( bitPrecisionData );
                }
                catch( NumberFormatException ex ) {}
            }

            model.setBits( bitPrecision );
        }
        if( !ItemUtils.isHidden( upperBoundText )){
            String upperBoundData = upperBoundText.getText();
            Double upperBound = null;
            if ( !StringUtils.isBlank( upperBoundData )) {
                try{
                    upperBound = Double.parseDouble( upperBoundData );
                }
                catch( NumberFormatException ex ) {}
            }

            model.setMax( upperBound );
        }
        if( !ItemUtils.isHidden( lowerBoundText )){
            String lowerBoundData = lowerBoundText.getText();
            Double lowerBound = null;
            if ( !StringUtils.isBlank( lowerBoundData )) {
                try{
                    lowerBound = Double.parseDouble( lowerBoundData );
                }
                catch( NumberFormatException ex ) {}
            }

            model.setMin( lowerBound );
        }
    }

    @Override
    public void loadValue(){
        // Reads from a copy, so loading cannot alter the parent's model.
        IndexDefinition indexDef  = parentIndexTab.getModel().copy();

        // Populate each option value, if applicable. Empty/null => default
        setTextValue( lowerBoundText, TextValues.toText( indexDef.getMin()));
        setTextValue( upperBoundText, TextValues.toText( indexDef.getMax()));
        setTextValue( bitPrecisionText, TextValues.toText( indexDef.getBits()));
        if( !ItemUtils.isHidden( sphereVersionCombo )){
            Integer sphereIndexVersion = indexDef.getSphereIndexVersion();
            int numItems = sphereVersionCombo.getItemCount();

            if( numItems > 0 ){
                // A null or negative stored version falls back to (default); otherwise the number
                // is used as the combo index, so 2 selects Version 2.
                if( sphereIndexVersion == null || sphereIndexVersion < 0 || sphereIndexVersion > numItems ){
                    sphereVersionCombo.select(0);
                }
                else{
                    sphereVersionCombo.select( sphereIndexVersion );
                }
            }
        }
        setTextValue( bucketSizeText, TextValues.toText( indexDef.getBucketSize()));

        // Text.setText also fires the modify listeners, so each loaded field has already run
        // applyParentState and refreshTab; this final call covers the combo, whose select does
        // not.
        refreshTab();
    }

    /**
     * Checks bucket size, bit precision, upper bound, then lower bound, and returns false at the
     * first text that is non-empty but does not parse, so at most one error dialog appears. With
     * displayError false it checks silently. Hidden controls and empty texts pass. Bit precision
     * must be an integer: "26" passes, "26.5" fails.
     */
    @Override
    public boolean validate( boolean displayError ){
    	if( !ItemUtils.isHidden( bucketSizeText )){
            String bucketSizeData = bucketSizeText.getText();

            // If value was provided but not a number, display an error
            if ( !StringUtils.isEmpty( bucketSizeData )) {
                try{ Double.parseDouble( bucketSizeData ); } catch( NumberFormatException ex ) {
                    if ( displayError ) {
                        MessageDialogs.showError( getShell(), "Invalid Bucket Size", GeoOptionsValidator.bucketSizeMessage());
                    }
                    return false;
                }
            }
        }
    	if( !ItemUtils.isHidden( bitPrecisionText )){
            String bitPrecisionData = bitPrecisionText.getText();

            // If value was provided but not a number, display an error
            if ( !StringUtils.isEmpty( bitPrecisionData )) {
                try{ Integer.parseInt( bitPrecisionData ); } catch( NumberFormatException ex ) {
                    if ( displayError ) {
                        MessageDialogs.showError( getShell(), "Invalid Bit Precision", GeoOptionsValidator.bitPrecisionMessage());
                    }
                    return false;
                }
            }
        }
    	if( !ItemUtils.isHidden( upperBoundText )){
            String upperBoundData = upperBoundText.getText();

            // If value was provided but not a number, display an error
            if ( !StringUtils.isEmpty( upperBoundData )) {
                try{ Double.parseDouble( upperBoundData ); } catch( NumberFormatException ex ) {
                    if ( displayError ) {
                        MessageDialogs.showError( getShell(), "Invalid Upper Bound", GeoOptionsValidator.upperBoundMessage());
                    }
                    return false;
                }
            }
        }
    	if( !ItemUtils.isHidden( lowerBoundText )){
            String lowerBoundData = lowerBoundText.getText();

            // If value was provided but not a number, display an error
            if ( !StringUtils.isEmpty( lowerBoundData )) {
                try{ Double.parseDouble( lowerBoundData ); } catch( NumberFormatException ex ) {
                    if ( displayError ) {
                        MessageDialogs.showError( getShell(), "Invalid Lower Bound", GeoOptionsValidator.lowerBoundMessage());
                    }
                    return false;
                }
            }
        }
    	return true;
    }

    /**
     * Hidden controls are skipped so loading never writes into them.
     */
    private void setTextValue( Text textControl, String value ) {
        if( ItemUtils.isHidden( textControl )) return;
        textControl.setText( value );
    }

    /**
     * When the parent does not support 3.2, removes the combo's last entry.
     */
    public void removeUnsupportedVersions() {
        if ( !parentIndexTab.supportsVersion( ServerVersion.of( 3, 2 ))) {
            sphereVersionCombo.remove( sphereVersionCombo.getItemCount() - 1 );
        }
    }

    /**
     * Fixed lowercase key naming this sub-tab's state. It differs from typeName and from the
     * factory type.
     */
    public static String getSubordinateStateKey() {
        return "indexgeooptionssubtab";
    }

    /**
     * Builds a fresh factory and registers it through registerState before returning it;
     * createTabState delegates here.
     */
    public GeoOptionsSubTabFactory createState(){
        GeoOptionsSubTabFactory fac = new GeoOptionsSubTabFactory();
        registerState( fac );
        return fac;
    }

    @Override
    public TabState createTabState(){
        return this.createState();
    }
}
