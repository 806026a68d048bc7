/*
 * Builds the 3D resources for one actor on the M3G API, keeping a reference to the Car object that
 * holds the rendering state shared by all actors. The constructor sets up a four-corner vertex
 * buffer with a flat default colour and a compositing mode that skips the depth test, and makes
 * sure the car's off-screen Graphics exists. loadScene fills the three mesh slots from a model
 * file and, when a record length is given, parses tagged coordinate records and loads the light
 * and body meshes. It then creates, only where missing, the effect sprites kept on the car, and
 * finally derives a texture file name from the scene file name.
 */
package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.midlet.MIDlet;

public final class Actor implements Runnable
{
    Car world;

    private static MIDlet midlet;
    private static String text = "";
    private static byte[] resourceBytes;

    /**
     * Three mesh slots that loadScene fills; when the file holds fewer meshes, each remaining slot
     * repeats the mesh in the slot before it.
     */
    public Mesh[] meshes = { null, null, null };

    public int elapsed;

    private CompositingMode compositing = new CompositingMode();
    private Appearance appearance = new Appearance();

    /**
     * Four vertices of three 16-bit components each, filled from data at construction.
     */
    private VertexArray vertexArray = new VertexArray( 4, 3, 2 );
    private VertexBuffer vertexBuffer = new VertexBuffer();

    public int[] indices = new int[] { 4 };

    /**
     * Twelve shorts holding x, y, z for the four corners, read into vertexArray once in the
     * constructor.
     */
    public short[] data = new short[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    public short[] deltas = new short[4];
    private float[][] matrices = new float[4][4], flagPos = new float[4][3];
    private float[] floats = new float[3];
    private float[][] frames = new float[2][3];
    private float[][] anchors = new float[7][3];

    private Mesh bodyMesh2 = null, mesh = null, dustMesh = null;
    private Appearance[] appearances = new Appearance[3];
    private int animTime,boostMesh,brakeRate,blendWeight;

    public int cursor;
    public String label;
    public int kind;

    public int[] bonuses = new int[7];
    Transform transform2;
    private Mesh bodyMesh = null;
    private int[] scratch;
    public Actor( Car car, boolean boostAlt, boolean boostLocal ){
    
        new TriangleStripArray( 0, indices );
        transform2 = new Transform();

        world = car;
        this.elapsed = 0;
        scratch = new int[5];
        this.resetState2();

        for( int i = 0; i < this.meshes.length; ++i )
        {
            this.meshes[ i ] = null;
        }


        // REPLACE with the depth test off draws the quad over whatever is already in the colour
        // buffer, while depth writing stays on so the quad still leaves its depth behind.
        compositing.setBlending( CompositingMode.REPLACE );
        compositing.setDepthTestEnable( false );
        compositing.setDepthWriteEnable( true );

        appearance.setPolygonMode( world.polygonMode2 );
        appearance.setCompositingMode( compositing );

        vertexArray.set( 0, 4, data );

        // Positions are scaled by 1/32 with no bias, so a stored value of 64 becomes 2.0 units.
        vertexBuffer.setPositions( vertexArray, 1 / 32.0f, null );


        int color;

        // Level kind 3 gets the opaque colour 0xFF11162A; every other kind gets opaque black, the
        // top byte being full alpha.
        switch(world.level.kind){
            case 3: color = 0xFF11162A;
            break;
            default: color = 0xFF000000;
        }
        vertexBuffer.setDefaultColor( color );

        // The Graphics is obtained only once and kept on the car, so actors built later reuse it.
        if( world.bufferGraphics == null )
        {
            world.bufferGraphics = world.bufferImage.getGraphics();
        }

        bonuses[0] = 0;
        bonuses[1] = 0x8000;
    }

    /**
     * Loads the scene's meshes and placement data into this actor and the shared car; a negative
     * langModelLen skips the records, the light meshes and the body mesh.
     */
    private void loadScene( String langDatName, int level, String sessionName, String langModelName, int langModelLen,boolean init )
    {

        // textured is true only for this load and is reset right after, so the lights and body
        // loads below run with it false.
        world.textured = true;

        Mesh[] loadedMeshes = world.loadMeshes( langDatName, 1 );

        world.textured = false;

        // If the file holds one mesh, all three slots end up pointing at that same mesh; with two,
        // slot 2 repeats slot 1.
        for( int i = 0; i < this.meshes.length; ++i )
        {
            if( i < loadedMeshes.length)
            {
                this.meshes[ i ] = loadedMeshes[ i ];
            }
            else
            {
                this.meshes[ i ] = this.meshes[ i - 1 ];
            }
        }

        if( langModelLen >= 0 )
        {
            short[] sxyz = new short[ 4 ];
            int off = world.readIndex( langModelLen );

            // values are fixed point (1/1024); y and z are swapped and z is negated
            for( int i = 0; i < 9; ++i ){
                // Each of the nine passes reads a tag that selects the destination array; a tag
                // outside 1 to 5 reads nothing further in that pass.
                switch( world.readShort( off ) )
                {

                    // Tag 1 stores w before x, y, z; raw values w=1024, x=512, y=2048, z=-1024
                    // become (0.5, -1.0, -2.0, 1.0) after the axis swap.
                    case 1:
                        sxyz[ 3 ] = world.readShort( off );
                        sxyz[ 0 ] = world.readShort( off );
                        sxyz[ 1 ] = world.readShort( off );
                        sxyz[ 2 ] = world.readShort( off );
                        matrices[ i ][ 0 ] = sxyz[ 0 ] / 1024f;
                        matrices[ i ][ 1 ] = sxyz[ 2 ] / 1024f;
                        matrices[ i ][ 2 ] = -( sxyz[ 1 ] / 1024f );
                        matrices[ i ][ 3 ] = sxyz[ 3 ] / 1024f;
                        break;

                    case 2:
                        sxyz[ 3 ] = world.readShort( off );
                        sxyz[ 0 ] = world.readShort( off );
                        sxyz[ 1 ] = world.readShort( off );
                        sxyz[ 2 ] = world.readShort( off );
                        flagPos[ ( i - 4 ) ][ 0 ] = sxyz[ 0 ] / 1024f;
                        flagPos[ ( i - 4 ) ][ 1 ] = sxyz[ 2 ] / 1024f;
                        flagPos[ ( i - 4 ) ][ 2 ] = -( sxyz[ 1 ] / 1024f );
                        break;

                    // Tag 3 overwrites the single floats vector, so only the last tag-3 record
                    // read is kept.
                    case 3:
                        sxyz[ 0 ] = world.readShort( off );
                        sxyz[ 1 ] = world.readShort( off );
                        sxyz[ 2 ] = world.readShort( off );
                        floats[ 0 ] = sxyz[ 0 ] / 1024f;
                        floats[ 1 ] = sxyz[ 2 ] / 1024f;
                        floats[ 2 ] = -( sxyz[ 1 ] / 1024f );
                        break;

                    case 4:
                        int inc = ( i - 9 );
                        sxyz[ 0 ] = world.readShort( off );
                        sxyz[ 1 ] = world.readShort( off );
                        sxyz[ 2 ] = world.readShort( off );
                        frames[inc][ 0 ] = sxyz[ 0 ] / 1024f;
                        frames[inc][ 1 ] = sxyz[ 2 ] / 1024f;
                        frames[inc][ 2 ] = -( sxyz[ 1 ] / 1024f );
                        break;

                    case 5: 
                        sxyz[ 0 ] = world.readShort( off );
                        sxyz[ 1 ] = world.readShort( off );
                        sxyz[ 2 ] = world.readShort( off );
                        inc = ( i - 11 );
                        anchors[ inc][ 0 ] = sxyz[ 0 ] / 1024.0f;
                        anchors[ inc][ 1 ] = sxyz[ 2 ] / 1024.0f;
                        anchors[ inc][ 2 ] = -( sxyz[ 1 ] / 1024.0f );
                        break;

                }

            }

        world.showError( langModelLen );

            // lights.m3g must hold at least three meshes; each one gets the car's blendMode on
            // appearance 0 and the same blending on its first texture.
            loadedMeshes = world.loadMeshes( "lights.m3g", 1 );
            this.mesh = loadedMeshes[ 0 ];
            Appearance a = this.mesh.getAppearance( 0 );
            a.setCompositingMode( world.blendMode );
            a.getTexture( 0 ).setBlending( 228 );
            bodyMesh2 = loadedMeshes[ 1 ];
            a = bodyMesh2.getAppearance( 0 );
            a.setCompositingMode( world.blendMode );
            a.getTexture( 0 ).setBlending( 228 );
            dustMesh = loadedMeshes[ 2 ] ;
            a = dustMesh.getAppearance( 0 );
            a.setCompositingMode( world.blendMode );
            a.getTexture( 0 ).setBlending( 228 );
            // Without a model name bodyMesh is cleared, so a body loaded for an earlier scene is
            // not kept.
            if( langModelName != null ){

            loadedMeshes = world.loadMeshes( langModelName, 1 );
            bodyMesh = loadedMeshes[ 0 ];

            }else bodyMesh = null;

        }
        
        // The sprite array lives on the car and is created once, so every actor shares the same
        // effect sprites.
        if( world.effectSprites == null )
        {
            world.effectSprites = new Sprite3D[ 4 ];
        }

        Image image;
        Image2D buffer;
        Appearance appearance2;

        // Each slot is built only while it is empty; Image2D.RGBA keeps the image's alpha and
        // compositeT sets how the sprite blends.
        if(world.effectSprites[0] == null)
        {
            image = world.loadImage( "smoke.png" );
            buffer = new Image2D( Image2D.RGBA, image );
            appearance2 = new Appearance();
            appearance2.setCompositingMode( world.compositeT );
            world.effectSprites[0] = new Sprite3D( true, buffer, appearance2 );
        }
        if(world.effectSprites[2] == null)
        {
            image = world.loadImage( "snow_dust.png" );
            buffer = new Image2D( Image2D.RGBA, image );

            appearance2 = new Appearance();
            appearance2.setCompositingMode( world.compositeT );

            world.effectSprites[2] = new Sprite3D( true, buffer, appearance2 );
        }
        if(world.effectSprites[1] == null)
        {
            image = world.loadImage( "dust.png" );
            buffer = new Image2D( Image2D.RGBA, image );

            appearance2 = new Appearance();

            appearance2.setCompositingMode( world.compositeT );

            world.effectSprites[1] = new Sprite3D( true, buffer, appearance2 );
        }
        
        if(world.effectSprites[3] == null){
            image = world.loadImage( "mud.png" );
            buffer = new Image2D( Image2D.RGBA, image );

            appearance2 = new Appearance();

            appearance2.setCompositingMode( world.compositeT );

        world.effectSprites[3] = new Sprite3D( true, buffer, appearance2 );
        }
        if(world.playerSprite == null){
            // playerSprite uses the same smoke image as slot 0 but gets its own Image2D and
            // Appearance, so changing one leaves the other untouched.
            image = world.loadImage( "smoke.png" );
            buffer = new Image2D( Image2D.RGBA, image );
            appearance2 = new Appearance();
            appearance2.setCompositingMode( world.compositeT );
            world.playerSprite = new Sprite3D( true, buffer, appearance2 );
        }
        if(world.opponentSprite == null){
            image = world.loadImage( "water_splash.png" );
            buffer = new Image2D( Image2D.RGBA, image );
            appearance2 = new Appearance();
            appearance2.setCompositingMode( world.compositeT );
            world.opponentSprite = new Sprite3D( true, buffer, appearance2 );
        }

        // Replaces the extension of the scene name, so "track.dat" gives "track_texture.png"; the
        // name must contain a dot, since lastIndexOf returns -1 otherwise and substring throws.
        this.label = langDatName.substring( 0, langDatName.lastIndexOf('.') );
        this.label += "_texture.png";

        }

}
