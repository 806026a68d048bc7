/*
 * Keeps per-track and per-player state for an M3G game and moves it between memory and MIDP record
 * stores. loadLevel picks track parameters by comparing a key against GameCanvas key indices.
 * applyImageTexture turns the background image into a texture shared by the first three meshes.
 * saveGame and loadGame keep one route per slot in a store named FFF_Ghost<slot>.sav, and
 * saveProfile and loadProfile keep a fixed 2497-byte profile in FFF_profile. Each writer and its
 * reader must walk the same byte offsets in the same order, and most of the state read or written
 * lives on the shared game object.
 */
package unnamed;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Texture2D;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class Actor
	{

	/**
	 * charBuffer and chars are persisted element by element in the profile, 15 and 9 entries
	 * respectively, so each array needs at least that length.
	 */
	public char[] charBuffer;
	public char[] chars;
	public char[][] labels2;
	public int colorRed;
	public int colorBlue;
	public int bodyColor;
	public Image backgroundImage;
	public GameCanvas game;
	public int alongDist;
	public int airTime;
	public float[][] matrices;
	public int accumulatedBytes;
	/**
	 * The profile ends with 16 ints from animValues, so the array needs at least 16 entries.
	 */
	public int[] animValues;
	public int[] sectorTimes;
	public int componentCount;
	public int direction;
	public boolean active2;
	/**
	 * caps and labels2 form a 5-entry profile block, each entry an int followed by nine chars, so
	 * caps needs 5 entries and labels2 needs 5 rows of 9.
	 */
	public int[] caps;
	public Object lock2;
	public int childCount;
	public int cosYaw;
	public short difficulty;
	public int activeFace;
	/**
	 * costTable is read and written as 16 rows of 5 ints, each int followed by the nine chars of
	 * the matching cellBuf[row][col], so the fixed profile size depends on these shapes.
	 */
	public int[][] costTable;
	public char[][][] cellBuf;
	public int crossings;
	public static final byte[] m3gSignature;
    public static final byte[] signatureTail;
    public String[] labels;
    public int activeIndex;
	public int extentA;
	public int exitFrame;
	public static int[] angleTable;
    public int animIndex;
	public int energy;
	public int endFrame;
	/**
	 * applyImageTexture writes its texture into meshes 0 to 2, so at least three meshes are
	 * needed, each with an appearance on submesh 0.
	 */
	public Mesh[] meshes;

	// Selects the model files and frame parameters for the given track.
	public void loadLevel( int trackKey, int inVal )
	  {
	    childCount = trackKey;
	    direction = inVal;
	    // A negative direction means pick one at random: the absolute value of game.nextRandom()
	    // modulo 4 gives 0 to 3 for ordinary values.
	    if ( direction < 0 )
	       {
	         direction = Math.abs(game.nextRandom()) % 4;
	       }
	    // These defaults remain when trackKey matches no branch below. Every branch that runs
	    // overwrites exitFrame except the keyIndexLeft one, which writes game.session.running, so
	    // exitFrame stays -1 for that track.
	    exitFrame = -1;
	    cosYaw = 0;
	    // The checks form three independent groups (right/fire/up, then left, then
	    // 0/back/soft/down). If the key matches branches in more than one group, the later group's
	    // settings overwrite the earlier ones.
	    if ( childCount == game.keyIndexRight)
	      {
            setCarInfo(551,82,false,-1,-1,-1, "obj_c.m3g",553,"sp_ext.m3g",545 );
            setBounds(555, -1, -1, -1);
            animIndex = 2;
            exitFrame = 547;
            activeFace = 543;
            endFrame = 541;
            // Across the branches difficulty takes only the values 1, 2 or 3, and animIndex ranges
            // from 0 to 3.
            difficulty = 1;
          }
	    else if ( childCount == game.keyIndexFire)
	      {
            setCarInfo(507,118,false,-1,-1,-1, "obj_d.m3g",519,"norway_ext.m3g",513 );
            setBounds(521, -1, -1, -1);
            exitFrame = 515;
            activeFace = 511;
            animIndex = 3;
            endFrame = 509;
            difficulty = 3;
          }
	    else if ( childCount == game.keyIndexUp)
	      {
            setCarInfo(560,100,false,-1,-1,-1, "obj_a.m3g",570,"wls_fence.m3g",558 );
            setBounds(572, -1, -1, -1);
            animIndex = 0;
            exitFrame = 566;
            activeFace = 564;
            endFrame = 562;
            difficulty = 1;
          }
	    if ( childCount == game.keyIndexLeft)
	      {
            setCarInfo(538,94,false,-1,-1,-1, "obj_a.m3g",528,"NZ_ext.m3g",530 );
            setBounds(536, -1, -1, -1);
            animIndex = 0;
            game.session.running = 532;
            activeFace = 526;
            endFrame = 524;
            difficulty = 2;
          }
	    // Key 0 is tested as a literal rather than against a key index, and this test opens the
	    // last else-if chain.
	    if ( childCount == 0)
	      {
            setCarInfo(488,106,false,-1,-1,-1, "obj_c.m3g",498,"mc_ext.m3g",502 );
            setBounds(504, -1, -1, -1);
            animIndex = 2;
            exitFrame = 494;
            activeFace = 500;
            endFrame = 490;
            difficulty = 3;
          }
	    else if ( childCount == game.keyIndexBack)
	      {
            setCarInfo(454,82,false,-1,-1,-1, "obj_a.m3g",466,"greece_ext.m3g",460 );
            setBounds(468, -1, -1, -1);
            animIndex = 0;
            exitFrame = 462;
            activeFace = 458;
            endFrame = 456;
            difficulty = 2;
          }
	    else if ( childCount == game.keyIndexSoft)
	      {
            setCarInfo(471,112,false,-1,-1,-1, "obj_b.m3g",483,"mexico_ext.m3g",477 );
            setBounds(485, -1, -1, -1);
            animIndex = 1;
            exitFrame = 479;
            activeFace = 475;
            endFrame = 473;
            difficulty = 3;
          }
	    else if ( childCount == game.keyIndexDown)
	      {
            setCarInfo(439,88,false,-1,-1,-1, "obj_a.m3g",445,"fin_ext.m3g",437 );
            setBounds(451, -1, -1, -1);
            animIndex = 0;
            exitFrame = 447;
            activeFace = 443;
            endFrame = 441;
            difficulty = 2;
          }
	  }

	// Simple image texture for backgrounds.
	public void applyImageTexture( boolean b )
	  {
	    // Does nothing unless a background image is set and active2 is true.
	    if ( backgroundImage != null && active2 )
	      {
	        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the image lands at the back buffer's
	        // top-left, and the clip limits drawing to the image's size.
	        game.backGraphics.setClip( 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() );
            game.backGraphics.drawImage( backgroundImage, 0, 0, 20 );
            game.backGraphics.setClip( 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() );
            // Reads the drawn region back as ARGB ints, one per pixel, with the row stride equal
            // to the image width.
            int pixels[] = new int[backgroundImage.getWidth()*backgroundImage.getHeight()];
            game.backBuffer.getRGB( pixels , 0 , backgroundImage.getWidth(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight() );
            int i = 0;
            if (b)
              {
                for (i = 0; i < pixels.length; i++)
                  {
                    // When b is set, each pixel becomes grey: the mean of the three channels,
                    // doubled and clamped to 255. For example, 0x406080 gives (64+96+128)/3 = 96,
                    // which doubles to 192 and is stored as 0xFFC0C0C0.
                    int mono = (((pixels[i]&0x00ff0000)>>0x10)+((pixels[i]&0x0000ff00)>>8)+((pixels[i]&0x000000ff)))/3;
                    mono = mono << 1;
                    if ( mono > 255 )
                       {
                         mono = 255;
                       }
                    pixels[i] = mono | mono<<8 | mono<<0x10 | 0xff000000 ;
                  }
              }
            // Writes the pixels back over the same region. With b false they are an unchanged
            // copy.
            game.backGraphics.drawRGB( pixels , 0 , backgroundImage.getWidth(), 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(), true );
            Image img = game.backBuffer;
            // The texture is built from the whole back buffer, not just the image-sized region.
            // M3G requires texture images to have power-of-two sides, so the back buffer must meet
            // that or the Texture2D constructor throws.
            Image2D tex = new Image2D( Image2D.RGB, img );
            Texture2D rendTex = new Texture2D( tex );
            // Nearest filtering without mipmaps, repeat wrapping on both axes, and REPLACE
            // blending so texel colours replace the material colour.
            rendTex.setFiltering( Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST );
            rendTex.setWrapping( Texture2D.WRAP_REPEAT, Texture2D.WRAP_REPEAT );
            rendTex.setBlending( Texture2D.FUNC_REPLACE );
            // All three meshes share the same Texture2D object and receive game.blendMode3 as
            // their compositing mode.
            for (i = 0; i < 3; i++)
              {
                Appearance ra = meshes[i].getAppearance( 0 );
                ra.setTexture( 0, rendTex );
                ra.setCompositingMode( game.blendMode3);
              }
          }
      }


	  /**
	   * Writes the current route for a slot as a single record: a marker int 1, then routeHead,
	   * carSlotA, baseX, baseY and baseZ, then seven byte arrays of routeHead entries each.
	   */
	  public void saveGame(int slot)
	    {
    // The store name is FFF_Ghost followed by the slot and .sav, so slot 2 gives FFF_Ghost2.sav.
    // loadGame builds the same name.
    String s0 = new String("FFF_Ghost");
    s0 = s0 + slot;
	    s0 = s0 + ".sav";
    RecordStore recordstore = null;
    try
      {
        // Removes any earlier save first. A failure, such as a missing store, is ignored.
        RecordStore.deleteRecordStore(s0);
      }
    catch(RecordStoreException recordstoreexception)
      {
      }
    try
      {
        recordstore = RecordStore.openRecordStore(s0, true);
        // After a successful delete the store is new and empty, so exactly one record here means
        // the old store survived. In that case nothing is written.
        if(recordstore.getNumRecords() == 1)
          {
            game.inGame = false;
          } else
          {
            // A store with several records is not a layout loadGame reads, so it is recreated
            // empty before writing.
            if(recordstore.getNumRecords() > 0)
              {
                recordstore.closeRecordStore();
                RecordStore.deleteRecordStore(s0);
                recordstore = RecordStore.openRecordStore(s0, true);
              }
            // The size is six 4-byte ints (24 bytes) plus seven arrays of routeHead bytes. For
            // example, routeHead 10 gives 24 + 70 = 94 bytes.
            int j = 24 + game.routeHead * 7;
            byte abyte0[] = new byte[j];
            int l = 0x0000000;
            // The leading int 1 is the marker loadGame checks before reading anything else.
            writeInt(abyte0, 1, l);
            l += 4;
            writeInt(abyte0, game.routeHead, l);
            l += 4;
            writeInt(abyte0, game.carSlotA, l);
            l += 4;
            writeInt(abyte0, game.baseX, l);
            l += 4;
            writeInt(abyte0, game.baseY, l);
            l += 4;
            writeInt(abyte0, game.baseZ, l);
            l += 4;
            // This array order must match loadGame's read order exactly, and each game array needs
            // at least routeHead entries.
            for(int k = 0; k < game.routeHead; k++)
              {
                abyte0[l++] = game.routeFlags[k];
              }
            for(int i1 = 0; i1 < game.routeHead; i1++)
              {
                abyte0[l++] = game.meshDataA[i1];
              }
            for(int j1 = 0; j1 < game.routeHead; j1++)
              {
                abyte0[l++] = game.meshDataB[j1];
              }
            for(int k1 = 0; k1 < game.routeHead; k1++)
              {
                abyte0[l++] = game.meshDataC[k1];
              }
            for(int l1 = 0; l1 < game.routeHead; l1++)
              {
                abyte0[l++] = game.meshDataD[l1];
              }
            for(int i2 = 0; i2 < game.routeHead; i2++)
              {
                abyte0[l++] = game.routeParents[i2];
              }
            for(int j2 = 0; j2 < game.routeHead; j2++)
              {
                abyte0[l++] = game.meshDataE[j2];
              }
            // The first record added to a fresh store gets ID 1, which is the ID loadGame reads.
            recordstore.addRecord(abyte0, 0, j);
            game.inGame = false;
          }
      }
    catch(RecordStoreFullException recordstorefullexception)
      {
        // A full store sets inGame to true. Other store errors leave it unchanged and skip the
        // save.
        game.inGame = true;
      }
    catch(InvalidRecordIDException invalidrecordidexception)
      {
      }
    catch(RecordStoreException recordstoreexception1)
      {
      }
    finally
      {
        if(recordstore != null)
          {
            try
              {
                recordstore.closeRecordStore();
              }
            catch(Exception exception)
              {
              }
          }
      }
  }

	  /**
	   * Reads the route saved for slot i by saveGame into the game fields, and does nothing while
	   * game.showHud is true.
	   */
	  public void loadGame(int i)
	  {
		if(game.showHud)
		{
			return;
		}
		// Defaults are set first, so any failure or mismatch leaves an empty route with bestScore
		// at Integer.MAX_VALUE.
		game.routeHead = 0;
		game.carSlotA = 0;
		game.bestScore = 0x7fffffff;
		String s = new String("FFF_Ghost");
	    s = new StringBuffer().append(s).append(i).toString();
		s = new StringBuffer().append(s).append(".sav").toString();
		RecordStore recordstore = null;
		try
		{
			// Opening without create makes a missing save throw RecordStoreNotFoundException, a
			// RecordStoreException subclass handled by the second catch.
			recordstore = RecordStore.openRecordStore(s, false);
            if(recordstore.getNumRecords() == 1)
            {
                byte[] abyte0 = recordstore.getRecord(1);
                if(abyte0 != null)
                {
                    int k = 0x0000000;
                    int j = readSignedInt(abyte0, k);
                    k += 4;
                    // Only marker 1 is accepted. Any other leading int leaves the defaults in
                    // place.
                    if(j == 1)
                    {
                        game.routeHead = readSignedInt(abyte0, k);
                        k += 4;
                        game.carSlotA = readSignedInt(abyte0, k);
                        k += 4;
                        // bestScore takes the stored carSlotA value.
                        game.bestScore = game.carSlotA;
                        game.baseX = readSignedInt(abyte0, k);
                        k += 4;
                        game.baseY = readSignedInt(abyte0, k);
                        k += 4;
                        game.baseZ = readSignedInt(abyte0, k);
                        k += 4;
                        // Reads the seven arrays in saveGame's order. routeHead comes from the
                        // record, so the target arrays must be at least that long.
                        for(int l = 0; l < game.routeHead; l++)
                        {
                            game.routeFlags[l] = abyte0[k++];
                        }

                        for(int i1 = 0; i1 < game.routeHead; i1++)
                        {
                            game.meshDataA[i1] = abyte0[k++];
                        }

                        for(int j1 = 0; j1 < game.routeHead; j1++)
                        {
                            game.meshDataB[j1] = abyte0[k++];
                        }

                        for(int k1 = 0; k1 < game.routeHead; k1++)
                        {
                            game.meshDataC[k1] = abyte0[k++];
                        }

                        for(int l1 = 0; l1 < game.routeHead; l1++)
                        {
                            game.meshDataD[l1] = abyte0[k++];
                        }

                        for(int i2 = 0; i2 < game.routeHead; i2++)
                        {
                            game.routeParents[i2] = abyte0[k++];
                        }

                        for(int j2 = 0; j2 < game.routeHead; j2++)
                        {
                            game.meshDataE[j2] = abyte0[k++];
                        }

                    }
                }
            }
		}
		catch(RecordStoreFullException recordstorefullexception)
		{
			// A full store resets the same defaults and also sets inGame to true.
			game.routeHead = 0;
			game.carSlotA = 0;
			game.bestScore = 0x7fffffff;
			game.inGame = true;
		}
		catch(RecordStoreException recordstoreexception)
		{
			game.routeHead = 0;
			game.carSlotA = 0;
			game.bestScore = 0x7fffffff;
		}
		finally
		{
			if(recordstore != null)
			{
				try
				{
					recordstore.closeRecordStore();
				}
				catch(Exception exception) { }
			}
		}
	}

    // Loads the logical game state from a persisted internal format.
	  public void loadProfile()
	    {
        if(game.showHud)
          {
            return;
          }
        RecordStore recordstore = null;
        boolean flag = false;
        byte abyte0[] = null;
        // saveProfile(true) returns early when the store already holds exactly one record.
        // Otherwise it writes a default profile, so on first run one is created here and then read
        // back.
        saveProfile(true);
        try
          {
            recordstore = RecordStore.openRecordStore("FFF_profile", false);
            if(recordstore.getNumRecords() == 1)
              {
                abyte0 = recordstore.getRecord(1);
              } else
              {
                // A record count other than one is treated as no profile. clearProfile runs after
                // the store is closed.
                flag = true;
              }
          }
	        catch(RecordStoreFullException recordstorefullexception)
	            {
	              game.inGame = true;
	              clearProfile();
	            } catch(RecordStoreException recordstoreexception)
	              {
	                clearProfile();
	              } finally
	                        {
	                          if(recordstore != null)
	                            {
	                              try
	                                {
	                                  recordstore.closeRecordStore();
	                                } catch(Exception exception) { }
	                            }
	                        }
        if(flag)
          {
            clearProfile();
            return;
          }
        if(abyte0 == null)
          {
            clearProfile();
            return;
          }
        // The record must be exactly 2497 bytes and begin with tag byte 51, which are the values
        // saveProfile writes.
        if(abyte0.length != 2497)
          {
            clearProfile();
            return;
          }
        if(abyte0[0] != 51)
          {
            clearProfile();
            return;
          }
        int k2 = 0x0000000;
        k2 += 1;
        game.counter = readSignedInt(abyte0, k2);
        k2 += 4;
        int i = 0;
        // cellHits fills a fixed 96-int block: 6 * cellTotal real values, then skipped padding.
        // The later offsets hold only while cellTotal is at most 16.
        for(; i < 6 * game.cellTotal; i++)
          {
            game.cellHits[i] = readSignedInt(abyte0, k2);
            k2 += 4;
          }

        for(; i < 96; i++)
          {
            k2 += 4;
          }

        // rowCounts likewise fills a fixed 16-int block, with its padding skipped.
        int j = 0;
        for(; j < game.cellTotal; j++)
          {
            game.rowCounts[j] = readSignedInt(abyte0, k2);
            k2 += 4;
          }

        for(; j < 16; j++)
          {
            k2 += 4;
          }

        int k = 0;
        for(; k < 6; k++)
          {
            game.colCounts[k] = readSignedInt(abyte0, k2);
            k2 += 4;
          }

        game.dirtyCount = readSignedInt(abyte0, k2);
        k2 += 4;
        game.currentPos = readSignedInt(abyte0, k2);
        k2 += 4;
        game.comboCount = readSignedInt(abyte0, k2);
        k2 += 4;
        colorRed = readSignedInt(abyte0, k2);
        k2 += 4;
        // 16 x 5 entries, each one int plus nine 2-byte chars, so 22 bytes each and 1760 bytes in
        // all.
        for(int i1 = 0; i1 < 16; i1++)
          {
            for(int j1 = 0; j1 < 5; j1++)
              {
                costTable[i1][j1] = readSignedInt(abyte0, k2);
                k2 += 4;
                for(int k1 = 0; k1 < 9; k1++)
                  {
                    cellBuf[i1][j1][k1] = (char)readSignedShort(abyte0, k2);
                    k2 += 2;
                  }

              }

          }

        for(int l1 = 0; l1 < 5; l1++)
          {
            caps[l1] = readSignedInt(abyte0, k2);
            k2 += 4;
            for(int i2 = 0; i2 < 9; i2++)
              {
                labels2[l1][i2] = (char)readSignedShort(abyte0, k2);
                k2 += 2;
              }

          }

        exitFrame = readSignedInt(abyte0, k2);
        k2 += 4;
        // alongDist is stored in 2 bytes, unlike the ints around it.
        alongDist = readSignedShort(abyte0, k2);
        k2 += 2;
        airTime = readSignedInt(abyte0, k2);
        k2 += 4;
        for(int j2 = 0; j2 < 15; j2++)
          {
            charBuffer[j2] = (char)readSignedShort(abyte0, k2);
            k2 += 2;
          }

        for(int k3 = 0; k3 < 9; k3++)
          {
            chars[k3] = (char)readSignedShort(abyte0, k2);
            k2 += 2;
          }

        bodyColor = readSignedInt(abyte0, k2);
        k2 += 4;
        colorBlue = readSignedInt(abyte0, k2);
        k2 += 4;
        accumulatedBytes = readSignedInt(abyte0, k2);
        k2 += 4;
        // This last block ends exactly at 2497: 1 tag + 4 + 384 + 64 + 24 + 16 + 1760 + 110 + 10 +
        // 30 + 18 + 12 + 64.
        for(int l2 = 0; l2 < 16; l2++)
          {
            animValues[l2] = readSignedInt(abyte0, k2);
            k2 += 4;
          }

      }

	  /**
	   * Writes the 2497-byte profile unless FFF_profile already holds exactly one record. With b
	   * true, reset runs and alongDist is zeroed before the values are serialised.
	   */
	  private void saveProfile(boolean b)
	    {
    RecordStore recordstore = null;
	    try {
          recordstore = RecordStore.openRecordStore("FFF_profile", true);
          // An existing single record is kept. The return still passes through finally, which
          // closes the store.
          if(recordstore.getNumRecords() == 1)
            {
              game.inGame = false;
              return;
            } else {
              // Several records are not a layout loadProfile accepts, so the store is recreated
              // empty.
              if(recordstore.getNumRecords() > 0) {
                  recordstore.closeRecordStore();
                  RecordStore.deleteRecordStore("FFF_profile");
                  recordstore = RecordStore.openRecordStore("FFF_profile", true);
                }
              if(b) {
                  reset();
                  alongDist = 0;
                }
            }
          byte abyte0[] = new byte[2497];
          int l = 0x0000000;
          // Tag byte 51 is the value loadProfile checks at index 0.
          abyte0[l++] = 51;
          writeInt(abyte0, game.counter, l);
          l += 4;
          int i = 0;
          // Real cellHits values followed by zero padding to 96 ints keep every later offset
          // fixed, assuming cellTotal is at most 16.
          for(; i < 6 * game.cellTotal; i++)
            {
              writeInt(abyte0, game.cellHits[i], l);
              l += 4;
            }

          for(; i < 96; i++)
            {
              writeInt(abyte0, 0, l);
              l += 4;
            }

          int j = 0;
          for(; j < game.cellTotal; j++)
            {
              writeInt(abyte0, game.rowCounts[j], l);
              l += 4;
            }

          for(; j < 16; j++)
            {
              writeInt(abyte0, 0, l);
              l += 4;
            }

          int k = 0;
          for(; k < 6; k++)
            {
              writeInt(abyte0, game.colCounts[k], l);
              l += 4;
            }

          writeInt(abyte0, game.dirtyCount, l);
          l += 4;
          writeInt(abyte0, game.currentPos, l);
          l += 4;
          writeInt(abyte0, game.comboCount, l);
          l += 4;
          writeInt(abyte0, colorRed, l);
          l += 4;
          // Each cost entry is written as its int followed by the nine chars of the matching
          // cellBuf entry, in the same nesting loadProfile reads.
          for(int i1 = 0; i1 < 16; i1++)
            {
              for(int j1 = 0; j1 < 5; j1++)
                {
                  writeInt(abyte0, costTable[i1][j1], l);
                  l += 4;
                  for(int k1 = 0; k1 < 9; k1++)
                    {
                      writeShort(abyte0, cellBuf[i1][j1][k1],l);
                      l += 2;
                    }

                }

            }

          for(int l1 = 0; l1 < 5; l1++)
            {
              writeInt(abyte0, caps[l1], l);
              l += 4;
              for(int i2 = 0; i2 < 9; i2++)
                {
                  writeShort(abyte0, labels2[l1][i2], l);
                  l += 2;
                }

            }

          writeInt(abyte0, exitFrame, l);
          l += 4;
          writeShort(abyte0, alongDist, l);
          l += 2;
          writeInt(abyte0, airTime, l);
          l += 4;
          for(int j2 = 0; j2 < 15; j2++)
            {
              writeShort(abyte0, charBuffer[j2], l);
              l += 2;
            }

          for(int k2 = 0; k2 < 9; k2++)
            {
              writeShort(abyte0, chars[k2], l);
              l += 2;
            }

          writeInt(abyte0, bodyColor, l);
          l += 4;
          writeInt(abyte0, colorBlue, l);
          l += 4;
          writeInt(abyte0, accumulatedBytes, l);
          l += 4;
          for(int l2 = 0; l2 < 16; l2++)
            {
              writeInt(abyte0, animValues[l2], l);
              l += 4;
            }

          // As the first record in an empty store it gets ID 1, which loadProfile reads.
          recordstore.addRecord(abyte0, 0, 2497);
          game.inGame = false;
        } catch(RecordStoreFullException recordstorefullexception) {
          game.inGame = true;
          clearProfile();
        } catch(InvalidRecordIDException invalidrecordidexception) {
          clearProfile();
        } catch(RecordStoreException recordstoreexception) {
          clearProfile();
        } finally {
          if(recordstore != null) {
              try {
                  recordstore.closeRecordStore();
                } catch(Exception exception) { }
            }
        }
      }

}
