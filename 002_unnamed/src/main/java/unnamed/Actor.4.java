/*
 * Holds one actor's position, velocity, heading and impact state, and draws it through M3G.
 * collide runs an overlap test in fixed point between two actors on the four axes of their two
 * headings. On a hit it writes a contact normal and contact point into shared fields, then changes
 * the velocity, accelY and accelX of both actors and calls addProgress on each. addProgress
 * accumulates progress that raises heightValue, and renderKarts uses heightValue to pick which
 * mesh activeActor.renderModels draws. renderKarts also draws a pool of twenty debris sprites.
 */
package unnamed;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class Actor implements Runnable
{
	// metodo con el que se produce una colision con otro objeto, con su velocidad, rotacion y trayectoria
	// se calcula el momento del impacto, y que velocidad debe tener el otro luego de la colision para rebotar y las respectivas correcciones
    public void collide(Actor _obj, int _penetracion, int _restitucion)
    {
        // Crashed, finished or active3 actors on either side take no part; nothing is written on
        // these early returns, so the shared scratch fields keep values from an earlier call.
        if((active3) || (crashed) || (finished)) return;
        
        if((_obj.finished) || (_obj.crashed)) return;
        
        // The pair is skipped only when both depths exceed 2000; renderKarts resets depth to 0 for
        // any actor it draws, so one drawn actor is enough for the test to run.
        if((_obj.depth > 2000) && (depth > 2000)) return;
        
        // ammoCount is the heading: shifted right 8 it feeds sinInterp and negated sinFixed to
        // give this actor's axis components (j, k), and the same is done for the other actor as
        // (j1, k1); every product with them is reduced by 14 bits.
        int i = ammoCount >> 8;
        
        int j = sinInterp(i);
        
        int k = -sinFixed(i);
        
        int i1 = _obj.ammoCount >> 8;
        
        int j1 = sinInterp(i1);
        
        int k1 = -sinFixed(i1);
        
        // Relative velocity projected on all four axes, made absolute, reduced by 14 bits and
        // scaled by _penetracion/1024; each is how far that gap can close and is subtracted from
        // it in the overlap test.
        impactA = (Math.abs((velX - _obj.velX) * k + (velY - _obj.velY) * j) >> 14) * _penetracion >> 10;
        hitCount = (Math.abs(-(velX - _obj.velX) * j + (velY - _obj.velY) * k) >> 14) * _penetracion >> 10;
        attackTimer = (Math.abs((velX - _obj.velX) * k1 + (velY - _obj.velY) * j1) >> 14) * _penetracion >> 10;
        bitCount = (Math.abs(-(velX - _obj.velX) * j1 + (velY - _obj.velY) * k1) >> 14) * _penetracion >> 10;
        
        // All three entries depend only on the heading difference: its top bits, masked to 0..127
        // (0..63 plus 32 for l1), index shortBuffer, and j2 reads 64 entries ahead of i2.
        short l1 = shortBuffer[(_obj.ammoCount - ammoCount >> 16 & 0x3f) + 32];
        short i2 = shortBuffer[_obj.ammoCount - ammoCount >> 16 & 0x7f];
        short j2 = shortBuffer[(_obj.ammoCount - ammoCount >> 16) + 64 & 0x7f];
        
        // Each box's extents, built from its own ballY and impulse and scaled by the shared
        // entries, projected onto the other actor's axes.
        count2 = (l1 * ((ballY * 92682) >> 16) >> 14);
        bitmap = (i2 * (impulse - ballY) >> 14);
        blue = (j2 * (impulse - ballY) >> 14);
        
        _obj.count2 = (l1 * ((_obj.ballY*92682) >> 16) >> 14);
        _obj.bitmap = (i2 * (_obj.impulse - _obj.ballY) >> 14);
        _obj.blue = (j2 * (_obj.impulse - _obj.ballY) >> 14);
        
        // Offset from this actor's centre to the other's in the X/Z plane, projected onto all four
        // axes.
        deltaX = _obj.posX - posX;
        deltaZ = _obj.posZ - posZ;
        axisDotA = (-deltaX * (k) - deltaZ * (j) >> 14);
        alpha = (deltaX * (j) - deltaZ * (k) >> 14);
        ammo = (deltaX * (k1) + deltaZ * (j1) >> 14);
        axisDotD = (-deltaX * (j1) + deltaZ * (k1) >> 14);
        
        // Gap on each axis is projected centre distance minus both extents; a negative gap means
        // the boxes overlap along that axis.
        bufferSize = Math.abs(axisDotA) - _obj.count2-_obj.bitmap-ballY;
        bitTemp = Math.abs(alpha) - _obj.count2-_obj.blue-impulse;
        gapC = Math.abs(ammo) - count2-bitmap-_obj.ballY;
        codeCount = Math.abs(axisDotD) - count2-blue-_obj.impulse;
        
        // A hit needs every gap, less the motion along it, to be negative; one separating axis
        // ends the call with no response.
        if(bufferSize-impactA < 0 && bitTemp-hitCount < 0 && gapC-attackTimer < 0 && codeCount-bitCount < 0)
        {
		/*
		impactA = impacto eje x actor 1 
		hitCount = impacto eje y actor 1
		attackTimer = impacto eje x actor 2
		bitCount = impacto eje y actor 2
		*/
            int k2 = ammoCount >> 8;
            
            // Same axis components as j, k, j1 and k1 above.
            int l2 = sinInterp(k2);
            
            int i3 = -sinFixed(k2);
            
            int j3 = _obj.ammoCount >> 8;
            
            int k3 = sinInterp(j3);
            
            int l3 = -sinFixed(j3);
            // Normal (cooldown, normalY) and contact point (animFrame, animSpeed) are cleared
            // before one of the four branches fills them.
            cooldown = 0;
            normalY = 1;
            animFrame = 0;
            animSpeed = 0;
            
            // Picks the axis with the greatest gap, the shallowest overlap. Example: bufferSize
            // -10, bitTemp -30, gapC -5 and codeCount -40 make gapC largest, so this test fails
            // and the gapC branch runs; this branch runs when bufferSize or bitTemp is largest.
            if(!(gapC > codeCount && gapC > bufferSize && gapC > bitTemp) && (gapC > codeCount || codeCount <= bufferSize || codeCount <= bitTemp))
            {
                // Within this actor's axes, equal gaps pick the bitTemp (alpha) axis.
                if(bufferSize <= bitTemp)
                {
                    int i4;
                    // i4 and l4 are a local offset from the other actor's centre; the sign chosen
                    // from alpha turns the normal and the offset toward the side the other actor
                    // lies on.
                    i4 = _obj.count2+_obj.blue+hitCount;
                    
                    int l5 = shortBuffer[((ammoCount - _obj.ammoCount >> 16) + 64 & 0x7f) + 64];
                    
                    int l4 = l5*(_obj.impulse-_obj.ballY)>>14;
                    
                    if(alpha < 0)
                    {
                        cooldown = -l2;
                        normalY = i3;
                        i4 = -i4;
                        l4 = -l4;
                    }
                    else
                    {
                        cooldown = l2;
                        normalY = -i3;
                    }
                    // Rotating the local offset by this actor's axis components gives the world
                    // contact point relative to the other actor's centre.
                    animFrame = _obj.posX+((l4*i3-l2*i4)>>14);
                    animSpeed = _obj.posZ+((l2*l4+i4*i3)>>14);
                    // blendWeight keeps the chosen gap and keyFlags the motion along that axis,
                    // for the depth and bounce terms after the branches.
                    blendWeight = bitTemp;
                    keyFlags = hitCount;
                }
                else
                {
                    int j4 = _obj.count2+_obj.bitmap+impactA;
                    int i6 = shortBuffer[(_obj.ammoCount - ammoCount >> 16 & 0x7f) + 64];
                    int i5 = i6*(_obj.impulse-_obj.ballY)>>14;
                    // Same construction on the axisDotA axis, with the sign taken from axisDotA.
                    if(axisDotA < 0)
                    {
                        j4 = -j4;
                        cooldown = i3;
                        normalY = l2;
                        i5 = -i5;
                    }
                    else
                    {
                        cooldown = -i3;
                        normalY = -l2;
                    }
                    animFrame = _obj.posX+((j4*i3-i5*l2)>>14);
                    animSpeed = _obj.posZ+((j4*l2+i5*i3)>>14);
                    blendWeight = bufferSize;
                    keyFlags = impactA;
                }
            }
            else
            if(gapC > codeCount)
            {
                // The other actor's axis is shallowest here, so the point is placed from this
                // actor's centre, and both normal components are negated after the sign is chosen.
                int k4 = count2+bitmap+attackTimer;
                
                int j5 = shortBuffer[(ammoCount - _obj.ammoCount >> 16 & 0x7f) + 64];
                
                int j6 = j5*(impulse-ballY)>>14;
                
                if(ammo >= 0)
                {
                    cooldown = -l3;
                    normalY = -k3;
                }
                else
                {
                    j6 = -j6;
                    cooldown = l3;
                    normalY = k3;
                    k4 = -k4;
                }
                cooldown = -cooldown;
                normalY = -normalY;
                animFrame = posX+((l3*k4-k3*j6)>>14);
                animSpeed = posZ+((k3*k4+l3*j6)>>14);
                blendWeight = gapC;
                keyFlags = attackTimer;
            }
            else
            {
            	int _x10 = count2+blue+bitCount;
            	
            	int _xx01 = shortBuffer[((_obj.ammoCount - ammoCount >> 16) + 64 & 0x7f) + 64];
            	
            	int _xx02 = _xx01*(impulse-ballY)>>14;
            	// Same as the gapC branch, on the other actor's second axis with the sign from
            	// axisDotD.
            	if(axisDotD < 0)
                {
                    _xx02 = -_xx02;
                    cooldown = -k3;
                    normalY = l3;
                    _x10 = -_x10;
                }
                else
                {
                    cooldown = k3;
                    normalY = -l3;
                }
            	cooldown = -cooldown;
                normalY = -normalY;
                animFrame = posX+((l3*_xx02-k3*_x10)>>14);
                animSpeed = posZ+((k3*_xx02+l3*_x10)>>14);
                blendWeight = codeCount;
                keyFlags = bitCount;
            }
            // Afterwards j7 is minus the original gap (the overlap depth) and i7 is the original
            // gap. Example: gap -100 and motion 20 give j7 100, a push k7 of _penetracion*100/4
            // and i7 0; a gap of 0 or more gives no push and a bounce term of _restitucion*gap/64.
            blendWeight -= keyFlags;
            int j7 = -blendWeight-keyFlags;
            int k7;
            if(j7 < 0) k7 = 0;
            else
            k7 = _penetracion * j7 >> 2;
            int i7 = blendWeight+keyFlags;
            if(i7 >= 0) i7 = _restitucion * i7 >> 6;
            else
            	i7 = 0;
            // Closing speed of the pair along the normal.
            int k6 = (velX - _obj.velX) * cooldown + (velY - _obj.velY) * normalY >> 14;
            int j8 = animFrame-posX;
            int k8 = animSpeed-posZ;
            // l6 and i8 cross each actor's centre-to-contact offset with the normal; these lever
            // arms couple the normal to accelY.
            int l6 = normalY * j8 - cooldown * k8 >> 14;
            int l8 = animFrame-_obj.posX;
            int i9 = animSpeed-_obj.posZ;
            int i8 = normalY * l8 - cooldown * i9 >> 14;
            
            // Speed at the contact point: the accelY of both actors, through their lever arms and
            // the constant 1608, is removed from the closing speed, then the bounce term.
            int j9 = k6 - ((l6 * (accelY >> 8) - i8 * (_obj.accelY >> 8) >> 8) * 1608 >> 16);
            j9 -= i7;
            
            if(j9 > 0)
            {
            	// A positive result first changes both accelY values in opposite directions, each
            	// weighted by the other's gainLevel; the divisor adds 300, so it stays above zero
            	// while both gainLevel values are non-negative.
            	int l9 = ((j9 << 8) / (gainLevel+_obj.gainLevel+50*6));
                accelY+=(l6*l9*_obj.gainLevel>>14);
                _obj.accelY-=(i8*l9*gainLevel>>14);
            }
            // Recomputed with the updated accelY, and the push k7 is added, so an overlap can
            // produce a separating impulse even when the pair is not closing.
            int j3456 = (velX - _obj.velX) * cooldown + (velY - _obj.velY) * normalY >> 14;
            j3456 -= (l6 * (accelY >> 8) - i8 * (_obj.accelY >> 8) >> 8) * 1608 >> 16;
            j3456 -= i7;
            
            j3456 += k7;
            
            if(j3456 > 0)
            {
                bumpTimer = 256;
                _obj.bumpTimer = 256;
                // Each actor's velocity change is weighted by the other's gainLevel, so the actor
                // with the larger gainLevel of the two changes less.
                k7 = j3456 / (gainLevel+_obj.gainLevel);
                velX-=(cooldown*k7*_obj.gainLevel>>15);
                velY-=(normalY*k7*_obj.gainLevel>>15);
                _obj.velX+=(cooldown*k7*gainLevel>>15);
                _obj.velY+=(normalY*k7*gainLevel>>15);
                // accelX of each changes with the impulse and the normal's X part times the
                // difference between its colorIndex and endY.
                accelX+=(j3456*(-cooldown*colorIndex+cooldown*endY>>14)>>15);
                _obj.accelX+=(j3456*(cooldown*_obj.colorIndex-cooldown*_obj.endY>>14)>>15);
                // Both actors record the hit; each receives the other as partner.
                _obj.addProgress(j3456, this);
                addProgress(j3456, _obj);
            }
            
        }
    }
    
	public void renderKarts()
	{
		// Finished actors and those flagged active2 are not drawn.
		if((finished) || (active2)) return;
        
		Object obj = null;
              
        if(dirty && world.loadStage == 1)
        {
        	
            // transform2 now refers to the camera's Transform object, so this translate and the
            // rotate below change world.cameraTransform itself; a non-null obj marks that this
            // path ran.
            transform2 = world.cameraTransform;
            transform2.postTranslate(0.0f, -1.9140625f, 0.0f);
        	         	
        	obj = transform2;
        	
        	// holdTimer is an angle where 8388608 maps to 180 degrees; the flash in renderModels
        	// uses the same scale.
        	transform2.postRotate(holdTimer*(180f / 8388608f), 0.0f, 0.0f, 1.0f);
        	
        }
        
        // A direction from world.bonusCount, built like the heading axes in collide.
        int i = -sinInterp(world.bonusCount >> 8);
        
        int j = -sinFixed(world.bonusCount >> 8);
        
        // Culled when the camera-relative position projected on that direction is below -25165824
        // (24 × 1024 × 1024).
        culled = ((posX-world.cameraX)*i + (posZ-world.cameraZ)*j < -24*1024*1024);
        
        if(!culled && distance < 25000)//distance distancia camara
        {
        	
            // Resetting depth lets collide test this actor again.
            depth = 0;
            
            // meshes is indexed by heightValue, which addProgress raises to 1 or 2.
            if(activeActor.meshes[heightValue] != null)
            {
            	if(dirty)
            	{
                	// On the camera path renderModels gets transform2 with its shadowed flag true,
                	// so only the mesh is drawn; otherwise the full model is drawn from transform.
                	int a = obj == null?0:1;
                	
                	if(a == 1){
            			                		
                		activeActor.renderModels(heightValue, transform2, dirty, -edgeCount, autoSteer, friction, a == 1);
                		
                	}else{
                		
                		activeActor.renderModels(heightValue, transform, dirty, -edgeCount, autoSteer, friction, a == 1);
                		
                	}
            	}
            	else
                	activeActor.renderModels(heightValue, transform, dirty, -edgeCount, autoSteer, friction, obj != null);
           	
                // Twenty debris entries are read; posX above zero marks an active one and also
                // sets its size.
                for(int idx = 0;idx < 20;idx++) 
                {
                
                   if(debris[idx].posX > 0)
                   {
                       float tx, ty, tz, sc;
                       
                       // Example: posX 100 gives 65535 - 3300 + 32767 = 95002, so sc below is
                       // (95002 >> 16) + 0.5 = 1.5; any posX from 1 to 992 gives 1.5.
                       int _c6 = 65535 - ((debris[idx].posX<<16)*33>>16)+32767;
                       
                       // Type 4 entries rise by 150, that is 150/256 of a unit, each time they are
                       // drawn.
                       if(debris[idx].angularVelocity == 4)
                           debris[idx].charCount += 150;
                       
                       
                       // Sprites use activeActor's transform2 and world, at positions stored in
                       // 1/256 units.
                       Actor _act1 = activeActor;
                                              
                       int _xx1 = debris[idx].angularVelocity;
                       
                       int _t0 = debris[idx].codeCount;
                       tx = _t0*(1f/256f);
                       _t0 = debris[idx].charCount;
                       ty = _t0*(1f/256f);
                       _t0 = debris[idx].deltaCount;
                       tz = _t0*(1f/256f);
                       
                       _act1.transform2.setIdentity();
                       _act1.transform2.postTranslate(tx, ty, tz);
                       
                       sc = (_c6>> 16) + 0.5f;
                       _act1.transform2.postScale(sc, sc, sc);
                       // Types 1 and 3 are positioned but not drawn; 2 and 4 use the player and
                       // opponent sprites; every other type draws frameSprites at
                       // activeActor.elapsed.
                       switch(_xx1)
                       {
                       case 1:
                       case 3:
                    	   break;
                       default:
                    	   _act1.world.graphics3D.render(_act1.world.frameSprites[_act1.elapsed], _act1.transform2);
                    	   break;
                       case 2:
                    	   _act1.world.graphics3D.render(_act1.world.playerSprite, _act1.transform2);
                    	   break;
                       case 4:
                    	   _act1.world.graphics3D.render(_act1.world.opponentSprite, _act1.transform2);
                           break;
                       }       
                   }
                   
                }             
            }
        }
    }
    
	public void renderModels(int _lod,Transform trans,boolean _mark,float _marky,boolean _flash,int _c6,boolean _shadowed)
	{
        // i is never changed, so the switch always takes its default branch and the four copies
        // are always drawn on the unshadowed path.
        int i = 0;
        int i1 = 0;
        
        if(_shadowed)
        {
        	// Shadowed calls draw only the mesh for _lod at trans, with no offsets.
        	if(meshes[_lod] != null) world.graphics3D.render(meshes[_lod], trans);
        }
        else
        {
            // trans is changed in place and the lifts add up; only the 0.105 lift is taken back at
            // the end, so the caller's Transform keeps this 0.1.
            trans.postTranslate(0.0f, 0.1f, 0.0f);//0.1F
            
            switch(i)
            {
            default:
                for(int _xx4 = 0;_xx4 < 4;_xx4++) 
                {
                	// Each copy starts from trans, moves to its row of matrices with a height of
                	// deltas/256, and tilts about X by minus jumpHeight/32 degrees.
                	transform2.set(trans);
                	transform2.postTranslate(matrices[_xx4][0], matrices[_xx4][1]+0.00390625f*(deltas[_xx4]), matrices[_xx4][2]);
                	i1 = -jumpHeight>>5;
                	transform2.postRotate(i1, 1.0f, 0.0f, 0.0f);
                    // Copies on the positive-X side turn 180 degrees about Y, so the two sides
                    // face opposite ways.
                    if(matrices[_xx4][0] > 0.0f) 
                    {
                    	transform2.postRotate(180f, 0.0f, 1.0f, 0.0f);
                    }
                    if(bodyMesh != null) world.graphics3D.render(bodyMesh, transform2);
                }
            break;
            }
            
            trans.postTranslate(0.0f, 0.105f, 0.0f);//0.105F
            if(meshes[_lod] != null) world.graphics3D.render(meshes[_lod], trans);
            
            if(_flash && mesh != null)
            {
                // Difference between flashTimer and the low 24 bits of bonusCount, wrapped by
                // 16777216 into -8388608..8388608, then made degrees. Example: 1398101 gives 30
                // degrees, so t1f is 0.5 and the scale 0.35.
                int l = flashTimer-(world.bonusCount&0xffffff);
                if(l <= 1024*1024*8)
                {
                    if(l < 1024*1024*-8) l += 1024*1024*16;
                } else l -= 1024*1024*16;
                
                float f = (Math.abs(l)*(180f / 8388608f));
                if(f < 90f)
                {
                	// Scale falls from 0.7 at 0 degrees to 0 at 60; from 60 to 90 nothing is
                	// drawn.
                	float t1f = (60f - f)/60f;
                	float t0f = t1f>0?0.7f*t1f:0;
                	if(t0f > 0f)
                	{
                    	transform2.set(trans);
                    	// The same mesh is drawn twice, at rows 2 and 3 of flagPos.
                    	transform2.postTranslate(flagPos[2][0], flagPos[2][1], flagPos[2][2]);
                    	transform2.postScale(t0f, t0f, t0f);
                    	world.graphics3D.render(mesh, transform2);
                    	
                    	transform2.set(trans);
                    	transform2.postTranslate(flagPos[3][0], flagPos[3][1], flagPos[3][2]);
                    	transform2.postScale(t0f, t0f, t0f);
                    	world.graphics3D.render(mesh, transform2);
                	}
                }
            }
            
            // Only for the marked actor, while bit 0x1000 of stateFlags is clear and the first
            // car's clock is positive.
            if(_mark && (world.stateFlags & 0x1000) != 4096)
            {
            	if(world.cars != null && world.cars[0].clock > 0)
            	{
            		// appearanceIndex cycles 0, 1, 2, moving one step per call except while
            		// gameState is 3.
            		if(appearanceIndex > 2) appearanceIndex = 0;
            		
                    Appearance _xx5 = appearances[appearanceIndex];
                    if(world.gameState != 3) appearanceIndex++;
             		for(int _xx01 = 0;_xx01 < 2;_xx01++) 
             		{
             			transform2.set(trans);
                        transform2.postTranslate(frames[_xx01][0], frames[_xx01][1], frames[_xx01][2]);
                        world.graphics3D.render(null, null, _xx5, transform2);
                 	}
            	}
            	if(world.cars != null && world.cars[0].clock > 0)
            	{
            	}
            }
            trans.postTranslate(0.0f, -0.105f, 0.0f); 
        }
    }
    
    void setStage(int stageResul, int traction)
    {
    	// cameraZ holds the stage id and is compared with the stage ids kept by world.
    	cameraZ = stageResul;
        green = traction;
        // A negative traction takes nextRandom modulo 4, which is 0 to 3 for every value except
        // Integer.MIN_VALUE.
        if(green < 0) green = Math.abs(world.nextRandom())%4;
        
        // posX stays -1 when no branch assigns it.
        posX = -1;
        if(cameraZ == world.stateResults)
        {
            // Each stage passes its own numbers and model file names to setObjects and setBlock,
            // and sets fireDelay, carType, posX, posZ and ballY.
            setObjects(551, 82, false, -1, -1, -1, "obj_c.m3g", 553, "sp_ext.m3g", 545);
            setBlock(555, -1, -1, -1);
            fireDelay = 2;
            posX = 547;
            posZ = 543;
            ballY = 541;
            carType = 1;
        }
        else if(cameraZ == world.modeChase)
        {
            setObjects(507, 118, false, -1, -1, -1, "obj_d.m3g", 519, "norway_ext.m3g", 513);
            setBlock(521, -1, -1, -1);
            posX = 515;
            posZ = 511;
            fireDelay = 3;
            ballY = 509;
            carType = 3;
        }
        else if(cameraZ == world.codeC)
        {
             setObjects(560, 100, false, -1, -1, -1, "obj_a.m3g", 570, "wls_fence.m3g", 558);
             setBlock(572, -1, -1, -1);
             fireDelay = 0;
             posX = 566;
             posZ = 564;
             ballY = 562;
             carType = 1;
        }
        // Not chained to the tests above, so if codeB equals an earlier id its settings overwrite
        // them; this branch sets world.level.posX, not this actor's posX.
        if(cameraZ == world.codeB)
        {
        	setObjects(538, 94, false, -1, -1, -1, "obj_a.m3g", 528, "NZ_ext.m3g", 530);
        	setBlock(536, -1, -1, -1);
        	 fireDelay = 0;
        	 world.level.posX = 532;
        	 posZ = 526;
        	 ballY = 524;
            carType = 2;
        }
        // An id of 0 takes the else branch; a non-zero id that matches none of the three ids below
        // changes nothing further here.
        if(cameraZ != 0)
        {
            if(cameraZ == world.stateRace)
            {
                setObjects(454, 82, false, -1, -1, -1, "obj_a.m3g", 466, "greece_ext.m3g", 460);
                setBlock(468, -1, -1, -1);
                fireDelay = 0;
                posX = 462;
                posZ = 458;
                ballY = 456;
                carType = 2;
                return;
            }
            if(cameraZ == world.modeRace)
            {
                setObjects(471, 112, false, -1, -1, -1, "obj_b.m3g", 483, "mexico_ext.m3g", 477);
                setBlock(485, -1, -1, -1);
                fireDelay = 1;
                posX = 479;
                posZ = 475;
                ballY = 473;
                carType = 3;
                return;
            }
            if(cameraZ == world.codeA)
            {
            	
                setObjects(439, 88, false, -1, -1, -1, "obj_a.m3g", 445, "fin_ext.m3g", 437);
                setBlock(451, -1, -1, -1);
                fireDelay = 0;
                posX = 447;
                posZ = 443;
                ballY = 441;
                carType = 2;
                return;
            }
        }
        else
        {
            setObjects(488, 106, false, -1, -1, -1, "obj_c.m3g", 498, "mc_ext.m3g", 502);
            setBlock(504, -1, -1, -1);
            fireDelay = 2;
            posX = 494;
            posZ = 500;
            ballY = 490;
            carType = 3;
        }
           
	}//fin setStage
    
    public void addProgress(int impact, Actor actor1)
    {
        // Only a dirty actor takes progress, and not while bit 0 of world.flags2 is set.
        if(!dirty || (world.flags2&1) == 1) return;
        
        // Hits below 7000, or with no partner, only set world.counterM to 1000.
        if(impact < 7000 || actor1 == null)
        {
            if(dirty) world.counterM = 1000;
        }
        else
        if(dirty || actor1.dirty)
        {
            int i = world.level.bitMask;
            
            // switch(0) always runs case 0: a hard hit clears world.frameCounter, adds impact/16
            // to lineStep and 0 to 511 to accelZ.
            switch(0)
            {
                default:
                break;
                case 0:
                world.frameCounter = 0;
                    lineStep+=(impact >> 4);
                    accelZ+=(world.nextRandom()&0x1ff);
                break;
            }
        }
        
        if(dirty)
        {
            if(progress < 76800)
            {
                // The hit is scaled by world.level.impulse: times 4 for 2, times 2 for 5, and 0.8
                // on the codeC stage. A quarter of it is then added, so impact 8000 with impulse 5
                // adds 4000.
                switch(world.level.impulse)
                {
                case 2:
                    impact <<= 2;
                break;
                case 5:
                    impact <<= 1;
                break;
                default:
                    if(world.level.cameraZ == world.codeC)
                        impact = (int)(0.8D*impact);
                    break;
                }
                
                progress+=impact>>2;
                // Above 38400 heightValue becomes 1; only impulse 7 reaches 2, and then gameState
                // 1 switches state and returns.
                if(progress > 38400) heightValue = 1;
                if(world.level.impulse == 7 && progress > 76800)
                {
                	heightValue = 2;
                    if(world.gameState == 1)
                    {
                        world.switchState(false);
                        return;
                    }
                }
            }
        }
        else
        if(active2)
        {
          if(lineStep < 512)
          {
        	  lineStep = 1024;
        	  return;
          }
        }else
        if(world.level.impulse != 2){
            if(progress < 38400)
            {
                progress+=impact;
                if(progress > 19200) heightValue = 1;
                if(progress >= 38400)
                {
                    heightValue = 2;
                    lineStep+=896;
                }
            }
        }
        
        
    }//fin addProgress
    
    
    private static final Object lock = new Object();
    private static MIDlet midlet;
    /**
     * Lookup table indexed by heading difference in collide; indices up to 191 are read.
     */
    static short[] shortBuffer;
    private Mesh bodyMesh;
    private Player player;
    /**
     * Rows of x, y, z offsets for the four bodyMesh copies drawn by renderModels.
     */
    private float[][] matrices;
    /**
     * Rows 2 and 3 place the two flash meshes.
     */
    private float[][] flagPos;
    /**
     * Rows 0 and 1 place the two marked-actor draws.
     */
    private float[][] frames;
    private Mesh mesh;
    /**
     * Three appearances, cycled by appearanceIndex.
     */
    private Appearance[] appearances;
    private float[][] anchors;
    private Actor linkedActor;
    private int checkpointIndex;
    private int lastBlockZ;
    private int residual;
    /**
     * Drawing transform used unless renderKarts takes the camera path.
     */
    private Transform transform;
    private boolean autoSteer;
    private boolean culled;
    private int hitCount;
    private int attackTimer;
    private int deltaZ;
    private int axisDotA;
    private int ammo;
    private int axisDotD;
    /**
     * cooldown, normalY and the fields up to keyFlags are written by collide during a hit and read
     * later in the same call.
     */
    private int cooldown;
    private int normalY;
    private int animFrame;
    private int animSpeed;
    private int blendWeight;
    private int keyFlags;
    private int descent;
    private int endY;
    private int colorIndex;
    private int aimZ;
    private int bufferSize;
    private int gapC;
    public short carType;
    public int edgeCount;
    public int distance;
    public int green;
    /**
     * Set to 256 on both actors whenever collide applies an impulse.
     */
    public int bumpTimer;
    public int checkpointCount;
    public int boosting;
    public int comboCount;
    /**
     * Reset to 0 when drawn; collide skips a pair whose depths both exceed 2000.
     */
    public int depth;
    public int progress;
    /**
     * Mesh level 0 to 2, raised by addProgress and used as the meshes index.
     */
    public int heightValue;
    public int codeCount;
    public boolean finished;
    public Mesh[] meshes;
    public Actor activeActor;
    public int charCount;
    public boolean dirty;
    public short[] deltas;
    public int deltaCount;
    public int count2;
    public int posX;
    public boolean active2;
    public int angularVelocity;
    public int appearanceIndex;
    public boolean active3;
    public int jumpHeight;
    public int impactA;
    public int blue;
    public int elapsed;
    public short[] data;
    public int velX;
    public int velY;
    public int lineStep;
    public int holdTimer;
    public int flashTimer;
    public int accelX;
    public int accelY;
    public int clock;
    public int exactValue;
    public int deltaX;
    public int ballY;
    /**
     * Heading: bits above 8 feed the axis functions and bits above 16 index shortBuffer.
     */
    public int ammoCount;
    public int cameraZ;
    public int posZ;
    /**
     * Weight in collide's impulse split; a larger value means this actor changes less.
     */
    public int gainLevel;
    public int impulse;
    public int friction;
    public int accelZ;
    public boolean crashed;
    public int fireDelay;
    /**
     * Pool of twenty entries read by renderKarts; posX above zero marks one active.
     */
    public Actor[] debris;
    public int bitCount;
    public int alpha;
    public int bitMask;
    public int bitTemp;
    public int bitmap;
    GameCanvas world;
    /**
     * Scratch transform reused by every draw; renderKarts may point it at the camera transform.
     */
    Transform transform2;
 
}
