package unnamed;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
	protected int[] layout;

	protected Image[] images2;

	protected int flags;
	private int counter;
	private int lastDelta;
	private int stage;
	private boolean cameraEnabled;
	private Actor animCurrent;
	private int pitch;
	private int cameraDistance;
	private int baseDistance;
	private int fogEnd;
	private int baseHeight;
	private int lightAngle;
	private int spinAccumulator;
	private boolean finalPhase;
	private int offsetX;
	private int offsetY;
	private int offsetZ;
	private int tiltAngle;
	private int randomSeed;
	private int anchorX;
	private int anchorZ;
	private int anchorY;
	private int shakeX;
	private int shakeY;
	private int shakeZ;
	private int lastTime;
	private int recordKey;
	private int direction;
	private int carY;
	private int targetAngle;
	private float zoom;
	private int[] byteMap;

	private int cameraMode;

	private Actor animExtra;

	private Actor gameMode;

	private Random random;
	
	private short[] shortBuffer;
	
	private boolean ghostMode;
	
	public Actor player;
	
    int cursorX;
    int eventFlags;
	Transform cameraTransform;
    int bonusCount;
    int loadStage;
    int shakeTimer;
    byte[] dataBytes;
    byte[] buttonStates;
    int lastOption;
    int finished;
    int recordMove;
    int clipWidth;
    int clipHeight;
    int flags2;
    int gameState;
	int clock;
	Actor animHolder;
	int cameraX;
	int cameraZ;
    Actor level;
    int[] lastKey;
    int lastPhase;
    int recordKind;
    int lastMove;
    int headingAngle;
    int kind;
	byte[] auxBytes;
    int gridIndex;
    int bulletCount;
    int gridOffset;
    Actor[] cars;
    Actor[] introActors;
    int normalDifficulty;
    int fastDifficulty;
    int bonusDifficulty;

	final void switchState(boolean enableCam) {
		if (!enableCam) {
			if (this.direction == 0) {
				this.spinAccumulator = 0;
				this.direction = this.computeSide();
			}
			setGameState(5);
			// Adding a large offset to clock jumps past every intro threshold (15100 and others),
			// so the camera stays in race mode during the end state.
			this.clock += 1000000;
			if (this.level.raceMode == 7) {
				this.cameraMode = 6;
			} else {
				this.cameraMode = 4;
			}
			// The flags2 bits override the camera chosen by race mode, and the lowest set bit
			// among 64/128/256/512 wins.
			if ((this.flags2 & 64) != 0) {
				this.cameraMode = 1;
			} else if ((this.flags2 & 128) != 0) {
				this.cameraMode = 2;
			} else if ((this.flags2 & 256) != 0) {
				this.cameraMode = 3;
			} else if ((this.flags2 & 512) != 0) {
				this.cameraMode = 4;
			}
		} else {
			if (this.level.startCounter < 0) {
				this.level.startCounter = 0;
			}
			this.clock = 6000;
			switch (this.level.raceMode) {
			case 0:
			case 6:
			case 7:
				this.cameraMode = 1;
				this.cars[0].lapTarget = this.level.laps;
				startGame();
				break;
			}
		}
	}

	private void updateCamera(int deltaTime) {
		if (cameraEnabled) {
			if (level.replayMode) {
				int newLap = level.lap;
				if (0 != 0) {
					cameraZ = cars[0].posZ;
					carY = cars[0].posY;
				} else {
					cameraX = cars[0].posX;
					cameraZ = cars[0].posZ;
					carY = cars[0].posY;
				}
			} else {
				cameraX = cars[0].posX;
				cameraZ = cars[0].posZ;
				carY = cars[0].posY;
			}
			if (0 == 0) {
				targetAngle = cars[0].heading;
				boolean target = gameState == 4;
				if (target) {
					targetAngle = bonusCount + 1048576;
				}
				if (cars[0].velX == 0 && cars[0].velZ == 0) {
					targetAngle = cars[0].heading;
				} else {
					// The velocity is negated, so the camera sits behind the direction of travel,
					// not along the nose. When the car has no velocity, heading is used, because
					// angleOf(0, 0) has no direction.
					targetAngle = Actor.angleOf(-cars[0].velX << 16,
							-cars[0].velZ << 16) & 16777215;
				}
				targetAngle &= 16777215;
				bonusCount &= 16777215;
				// take the shorter way round the 24-bit angle circle
				if (bonusCount - targetAngle <= 8388608) {
					if (bonusCount - targetAngle < -8388608) {
						bonusCount += 16777216;
					}
				} else {
					bonusCount -= 16777216;
				}
				// Below clock 15100 the camera still follows the intro; the heading snaps to
				// introActors[0] rather than easing toward the car.
				if (clock >= 15100) {
					// The heading eases in a frame relative to the target. The gap closes by at
					// most deltaTime * speed per frame, clamps at zero so it never overshoots,
					// then goes back to an absolute angle.
					bonusCount -= targetAngle;
					// The turn rate scales with the square of the car's speed. A slow car's camera
					// barely swings, so it does not spin around a car that is sitting still.
					int x = ((cars[0].velX * cars[0].velX)
							+ (cars[0].velZ * cars[0].velZ) >> 16) * 80;
					int speed = 10000;
					if (!cars[0].spinning) {
						if (cars[0].skid > 0) {
							if (cars[0].skid < 256) {
								// A skid of 0 keeps 10000 and a skid of 255 gives about 1284. For
								// example, skid 128 gives 1250 + (128 * 8750 >> 8) = 5625.
								speed = 1250 + ((256 - cars[0].skid)
										* (10000 - 1250) >> 8);
							} else {
								speed = 1250;
							}
						}
					} else {
						speed = 1250;
					}
					if (x <= speed) {
						speed = x;
					}
					if (bonusCount <= 0) {
						if (bonusCount < 0) {
							bonusCount += deltaTime * speed;
							if (bonusCount > 0) {
								bonusCount = 0;
							}
						}
					} else {
						bonusCount -= deltaTime * speed;
						if (bonusCount < 0) {
							bonusCount = 0;
						}
					}
					bonusCount += targetAngle;
				} else {
					targetAngle = introActors[0].heading;
					bonusCount = targetAngle;
				}
				bonusCount &= 16777215;
			}
		}
	}

	private void updateView() {
		this.zoom = 87.0f;
		if (clock < 15100) {
			loadStage = 0;
			this.applyLevelSettings();
		}
		if (0 == 0 && cars[0].airTime > 0) {
			if (cars[0].airTime <= 750) {
				// The field of view widens while the car is airborne. It reaches 87 + 750/40 =
				// 105.75 at airTime 750, and past that point it uses the (3000 - airTime)/100
				// ramp, which gives 109.5 at 750.
				this.zoom += cars[0].airTime / 40.0f;
			} else {
				this.zoom += (3000 - cars[0].airTime) / 100.0f;
			}
		}
		if (cameraEnabled) {
			this.setFieldOfView(this.zoom);
		}
		if (loadStage != 1 && loadStage != 10 && clock > 10100) {
			// The follow distance comes from speed >> 5 and is clamped to 200..800. In the air it
			// changes by (airTime - 1500)/50, so it pulls in before 1500 ms of air and pushes out
			// after.
			cameraDistance = cars[0].speed >> 5;
			if (cameraDistance >= 200) {
				if (cameraDistance > 800) {
					cameraDistance = 800;
				}
			} else {
				cameraDistance = 200;
			}
			if (cars[0].airTime > 0) {
				cameraDistance += (cars[0].airTime - 1500) / 50;
			}
			cameraDistance += this.baseDistance;
		} else {
			cameraDistance = this.baseDistance;
		}
		// angles are 24-bit fixed point; 2.1457672E-5 turns them into degrees
		int cameraPosX = Actor.cos(this.bonusCount >> 8) * this.cameraDistance >> 14;
		int cameraPosZ = Actor.sin(this.bonusCount >> 8) * this.cameraDistance >> 14;
		this.cameraTransform.setIdentity();
		this.cameraTransform.postTranslate(0.00390625f * (cameraX + cameraPosX),
				0.00390625f * (carY + fogEnd),
				0.00390625f * (cameraZ + cameraPosZ));
		int cameraYaw = baseHeight;
		cameraYaw += cars[0].pitchOffset;
		int cameraRoll = 0;
		if (shakeTimer > 0) {
			if (gameState != 3) {
				// While shakeTimer is running, yaw and roll each get a random offset in
				// -32767..32768, about 0.7 degrees. gameState 3 does not shake.
				cameraYaw += (random.nextInt() & 65535) - 32767;
				cameraRoll += (random.nextInt() & 65535) - 32767;
			}
		}
		if (loadStage == 1) {
			float val = 2.1457672E-5f * (this.bonusCount = cars[0].heading);
			this.cameraTransform.postRotate(val, 0.0f, 1.0f, 0.0f);
			this.cameraTransform.postRotate(
					2.1457672E-5f * cameraYaw, 1.0f, 0.0f, 0.0f);
			this.cameraTransform.postRotate(0.0f, 0.0f, 0.0f, 1.0f);
			this.cameraTransform.postRotate(
					2.1457672E-5f * cameraRoll, 0.0f, 1.0f, 0.0f);
			return;
		}
		if (loadStage == 10) {
			float val = 2.1457672E-5f * (this.targetAngle + 8388608);
			this.cameraTransform.postRotate(val, 0.0f, 1.0f, 0.0f);
			this.cameraTransform.postRotate(2.1457672E-5f * cameraYaw,
					1.0f, 0.0f, 0.0f);
			this.cameraTransform.postRotate(0.0f, 0.0f, 0.0f, 1.0f);
			this.cameraTransform.postRotate(
					2.1457672E-5f * cameraRoll, 0.0f, 1.0f, 0.0f);
			return;
		}
		if (clock < 15100) {
			int newLap = level.lap;
			if (0 == 0) {
				// intro fly-around before the race starts
				int pathX = cars[0].path[10] << 4;
				int pathZ = cars[0].path[11] << 4;
				int introPitch = cameraYaw - 2097152;
				float blend = lastDelta / 1200.0f;
				if (clock >= 1500) {
					if (clock < 6000) {
						offsetX += computeStep(offsetX, 500, blend);
						offsetY += computeStep(offsetY, 700, blend);
						offsetZ += computeStep(offsetZ, -600, blend);
						tiltAngle += computeStep(tiltAngle, -40, blend);
						randomSeed += computeStep(randomSeed, 130, blend);
						cars[0].posX += computeStep(cars[0].posX, pathX, blend);
						cars[0].posZ += computeStep(cars[0].posZ, pathZ, blend);
						this.cameraTransform.setIdentity();
						this.cameraTransform.postTranslate(pathX * 0.00390625f, carY * 0.00390625f,
								pathZ * 0.00390625f);
						this.cameraTransform.postRotate(bonusCount * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postTranslate(offsetX * 0.00390625f, offsetY * 0.00390625f,
								offsetZ * 0.00390625f);
						// randomSeed and recordKey are passed to postRotate as plain degrees, not
						// 24-bit angles. tiltAngle is also in degrees and is converted to 24-bit
						// before scaling.
						this.cameraTransform.postRotate(randomSeed, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postRotate((int) ((tiltAngle << 24) / 360.0f) * 2.1457672E-5f,
								1.0f, 0.0f, 0.0f);
						// This maps degrees to a 24-bit angle through a 16-bit step. For example,
						// 90 becomes (90 << 16) / 360 << 8 = 4194304, a quarter turn.
						lightAngle = (randomSeed % 360 << 16) / 360 << 8;
					} else if (clock >= 6500) {
						this.cameraTransform.setIdentity();
						this.cameraTransform.postTranslate(pathX * 0.00390625f,
								(carY + fogEnd) * 0.00390625f, pathZ * 0.00390625f);
						float fastBlend = blend * 1.654f;
						recordKey += computeStep(recordKey, -90, fastBlend);
						shakeX += computeStep(shakeX, 0, fastBlend);
						shakeY += computeStep(shakeY, 512, fastBlend);
						shakeZ += computeStep(shakeZ, 1406, fastBlend);
						offsetX += computeStep(offsetX, 0, fastBlend);
						offsetY += computeStep(offsetY, 0, fastBlend);
						offsetZ += computeStep(offsetZ, 0, fastBlend);
						pitch = -486937;
						tiltAngle += computeStep(tiltAngle, (int) (pitch * 2.1457672E-5f), fastBlend);
						this.cameraTransform.postRotate(bonusCount * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postRotate(recordKey, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postTranslate(offsetX * 0.00390625f, offsetY * 0.00390625f,
								offsetZ * 0.00390625f);
						this.cameraTransform.postRotate(randomSeed, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postRotate((int) ((tiltAngle << 24) / 360.0f) * 2.1457672E-5f,
								1.0f, 0.0f, 0.0f);
						this.cameraTransform.postTranslate(0.0f, shakeY * 0.00390625f, shakeZ * 0.00390625f);
						lightAngle = (recordKey % 360 << 16) / 360 << 8;
					} else {
						offsetX = 900;
						offsetY = 300;
						offsetZ = 0;
						tiltAngle = 0;
						randomSeed = 90;
						this.cameraTransform.setIdentity();
						this.cameraTransform.postTranslate(pathX * 0.00390625f,
								(carY + fogEnd) * 0.00390625f, pathZ * 0.00390625f);
						this.cameraTransform.postRotate(bonusCount * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postTranslate(offsetX * 0.00390625f, offsetY * 0.00390625f,
								offsetZ * 0.00390625f);
						this.cameraTransform.postRotate(randomSeed, 0.0f, 1.0f, 0.0f);
						this.cameraTransform.postRotate((int) ((tiltAngle << 24) / 360.0f) * 2.1457672E-5f,
								1.0f, 0.0f, 0.0f);
						recordKey = 0;
						shakeX = 0;
						shakeY = 0;
						shakeZ = 0;
						pitch = -486937;
						lightAngle = (randomSeed % 360 << 16) / 360 << 8;
					}
				} else {
					offsetX = -800;
					offsetY = 1000;
					offsetZ = 700;
					tiltAngle = -40;
					randomSeed = 230;
					cars[0].posX += computeStep(cars[0].posX, pathX, blend);
					cars[0].posZ += computeStep(cars[0].posZ, pathZ, blend);
					pitch = introPitch;
					this.cameraTransform.setIdentity();
					this.cameraTransform.postTranslate(pathX * 0.00390625f, carY * 0.00390625f,
							pathZ * 0.00390625f);
					this.cameraTransform.postRotate(bonusCount * 2.1457672E-5f, 0.0f, 1.0f, 0.0f);
					this.cameraTransform.postTranslate(offsetX * 0.00390625f, offsetY * 0.00390625f,
							offsetZ * 0.00390625f);
					this.cameraTransform.postRotate(randomSeed, 0.0f, 1.0f, 0.0f);
					this.cameraTransform.postRotate((int) ((tiltAngle << 24) / 360.0f) * 2.1457672E-5f,
							1.0f, 0.0f, 0.0f);
					lightAngle = (randomSeed % 360 << 16) / 360 << 8;
				}
				// A zero lastDelta would divide by zero in the next line, so it falls back to 30
				// ms.
				if (lastDelta == 0) {
					lastDelta = 30;
				}
				int inverseDelta = 65536 / lastDelta;
				cars[0].updateForces(lastDelta, inverseDelta);
				// Velocity is zeroed between the force step and the position step, so the car
				// stays on the grid during the intro while forces still settle it.
				cars[0].velX = 0;
				cars[0].velZ = 0;
				cars[0].updatePosition(lastDelta, inverseDelta);
				return;
			}
		}
		this.randomSeed = 0;
		if (this.gameState == 5) {
			float step = lastDelta / 800.0f;
			// In the end state the camera orbits by easing spinAccumulator toward 8912896,
			// slightly more than half a turn. The direction sign chosen in switchState sets which
			// way it turns, and bonusCount wraps at both ends of 0..16777215.
			int factor = this.computeStep(this.spinAccumulator, 8912896, step);
			this.spinAccumulator += factor;
			if (this.direction >= 0) {
				this.bonusCount -= factor;
				if (this.bonusCount < 0) {
					this.bonusCount = 16777215;
				}
			} else {
				this.bonusCount += factor;
				if (this.bonusCount > 16777215) {
					this.bonusCount = 0;
				}
			}
		}
		this.cameraTransform
				.postRotate(2.1457672E-5f * this.bonusCount,
						0.0f, 1.0f, 0.0f);
		this.cameraTransform
				.postRotate(2.1457672E-5f * this.pitch,
						1.0f, 0.0f, 0.0f);
		this.cameraTransform.postRotate(0.0f, 0.0f, 0.0f, 1.0f);
		this.cameraTransform
				.postRotate(2.1457672E-5f * cameraRoll,
						0.0f, 1.0f, 0.0f);
		// This is the look-ahead distance for sampling the ground. At zoom 87 it is 5.5 * 256 =
		// 1408, and it shrinks as zoom widens.
		int n1 = (int) ((6.5f - this.zoom / 87.0f) * 256.0f);
		animCurrent.contactX = this.cars[0].wheels[2].contactX;
		animCurrent.contactZ = this.cars[0].wheels[2].contactZ;
		animCurrent.posX = this.cars[0].wheels[2].posX;
		animCurrent.contactId = this.cars[0].wheels[2].contactId;
		int cosine = Actor.cos(this.bonusCount >> 8);
		int sinus = Actor.sin(this.bonusCount >> 8);
		int minusSine = -sinus;
		int n2 = this.cameraX + (cosine * n1 >> 14)
				+ (minusSine * -300 >> 14);
		int n3 = this.cameraZ + (sinus * n1 >> 14)
				+ (cosine * -300 >> 14);
		// The ground is probed at two points 300 units to either side of the look-ahead spot,
		// using wheels 2 and 3 as seeds. A miss (contactId -1) falls back to the probe point at
		// the car's height.
		this.animHolder.findSurface(n2 << 8, -n3 << 8, animCurrent);
		if (animCurrent.contactId == -1) {
			animCurrent.contactX = n2 << 8;
			animCurrent.contactZ = -n3 << 8;
			animCurrent.posX = this.carY << 8;
		}
		int maxX = (-this.animCurrent.contactZ >> 8) - this.cameraZ;
		int maxY = (this.animCurrent.contactX >> 8) - this.cameraX;
		int n6 = this.animCurrent.posX;
		int maxZ = (maxY * cosine + maxX * sinus) >> 14;
		this.animCurrent.contactX = this.cars[0].wheels[3].contactX;
		this.animCurrent.contactZ = this.cars[0].wheels[3].contactZ;
		this.animCurrent.posX = this.cars[0].wheels[3].posX;
		this.animCurrent.contactId = this.cars[0].wheels[3].contactId;
		int n7 = this.cameraX + (cosine * n1 >> 14)
				- (minusSine * -300 >> 14);
		int n8 = this.cameraZ + (sinus * n1 >> 14)
				- (cosine * -300 >> 14);
		this.animHolder.findSurface(n7 << 8, -n8 << 8, animCurrent);
		if (this.animCurrent.contactId == -1) {
			this.animCurrent.contactX = n7 << 8;
			this.animCurrent.contactZ = -n8 << 8;
			this.animCurrent.posX = this.carY << 8;
		}
		int n9 = (this.animCurrent.contactX >> 8) - this.cameraX;
		int n10 = (-this.animCurrent.contactZ >> 8) - this.cameraZ;
		int n11 = this.animCurrent.posX;
		int minimumZ = (n9 * cosine + n10 * sinus) >> 14;
		// The nearer of the two probe distances is used, so the pitch is set by the closer ground.
		if (maxZ <= minimumZ) {
			minimumZ = maxZ;
		}
		int n12 = (n6 + n11) >> 9;
		int n13 = this.baseHeight;
		int n14;
		if (cars[0].contacts < 1) {
			n14 = n13 + cars[0].pitchOffset;
		} else {
			n14 = n13
					- Actor.angleOf((n12 - this.carY) << 8, minimumZ << 8);
		}
		this.pitch -= n14;
		// The pitch decays exponentially toward the target n14 at a rate set by lastDelta, so
		// longer frames converge faster.
		this.pitch = (int) ((long) this.pitch
				* Actor.decay(-lastDelta * 100) >> 16);
		this.pitch += n14;
		this.cameraTransform.postTranslate(
				0.0f,
				2.0f,
				256.0f * (0.00390625f * minimumZ) * 0.00390625f);
		if (stage == 0 && gameState == 4) {
			float[] array = new float[16];
			// This replay camera is anchored 8 nodes behind the car on the path, offset by (1200,
			// 750, -3500) and turned to face along the path. The car must be at least 8 nodes in
			// for the path index to be valid.
			int n15 = cars[0].nodeIndex - 8;
			int x3 = cars[0].path[5 * n15] << 4;
			int z2 = cars[0].path[5 * n15 + 1] << 4;
			this.animHolder.findSurface(x3 << 8, -z2 << 8, this.animCurrent);
			int n16 = 5 * (n15 + 1);
			float y3 = (Actor.angleOf(-((cars[0].path[n16] << 4) - x3) << 16,
					-((cars[0].path[n16 + 1] << 4) - z2) << 16) & 16777215) * 2.1457672E-5f;
			this.cameraTransform.setIdentity();
			this.cameraTransform.postTranslate(0.00390625f * this.anchorX,
					0.00390625f * this.anchorY, 0.00390625f * this.anchorZ);
			this.cameraTransform.postRotate(y3, 0.0f, 1.0f, 0.0f);
			this.cameraTransform.postTranslate(0.00390625f * 1200,
					0.00390625f * 750, 0.00390625f * -3500);
			this.cameraTransform.get(array);
			int x4 = (int) (array[3] / 0.00390625f);
			int y4 = (int) (array[7] / 0.00390625f);
			int z3 = (int) (array[11] / 0.00390625f);
			int dx = cars[0].posX - x4;
			int dz = cars[0].posZ - z3;
			int dy = cars[0].posY - y4 << 16;
			this.bonusCount = (Actor.angleOf(dx << 16, dz << 16) & 16777215) - 8388608;
			long tmpZ = Actor.sin(this.bonusCount >> 8) * dz;
			long tmpX = Actor.cos(this.bonusCount >> 8) * dx;
			this.pitch = (Actor.angleOf(
					(int) (-tmpX - tmpZ) >> 14 << 16,
					dy) & 16777215)
					- 4194304;
			this.cameraTransform.setIdentity();
			this.cameraTransform.postTranslate(0.00390625f * x4,
					0.00390625f * y4, 0.00390625f * z3);
			this.cameraTransform
					.postRotate(2.1457672E-5f * this.bonusCount, 0.0f, 1.0f,
							0.0f);
			this.cameraTransform.postRotate(
					this.pitch * -2.1457672E-5f, 1.0f, 0.0f,
					0.0f);
			// After an impact above 400, bit 2 is set in eventFlags. Past 400 ms, the player's
			// velocity is damped by 10% per frame and the other three cars are stopped.
			if (clock - lastTime > 0) {
				if (cars[0].impact <= 400) {
					eventFlags = 0;
				} else {
					eventFlags |= 2;
				}
				if (clock - lastTime > 400) {
					cars[0].velX *= 0.9;
					cars[0].velZ *= 0.9;
					int n17 = 1;
					cars[0].velY *= 0.9;
					while (n17 < 4) {
						cars[n17].velX = 0;
						cars[n17].velZ = 0;
						cars[n17].velY = 0;
						++n17;
					}
				}
			}
		}
	}
	
	private void resetPlayers() {
		this.cars[0].playerControlled = true;
		this.cars[0].aiEnabled = false;
		this.cars[0].handling = 200;
		for (int i = 0; i < 4; ++i) {
			this.cars[i].aiEnabled = true;
		}
		if (this.lastKey[0] < 0) {
			this.lastKey[0] = player.selectedCar;
		}
		if (this.lastKey[0] <= 255) {
			cars[0].paintJob.setColor(player.colors[lastKey[0]]);
			animExtra.paintJob.setColor(player.colors[lastKey[0]]);
		} else {
			cars[0].paintJob.setLivery(this.lastKey[0]);
		}
		this.cars[0].paintJob.load(this.lastKey[0] & 255, false, false, false);
		this.cars[0].setCarType(this.lastKey[0] & 255);
		this.cars[0].playerControlled = true;
		this.cars[0].aiEnabled = false;
		this.cars[0].handling = 200;
		for (int i = 1; i < 6; ++i) {
			// The other grid slots cycle through the six cars, starting after the player's pick.
			// Values above 255 are liveries, and their low byte is the car type.
			this.lastKey[i] = (i + this.lastKey[0]) % 6;
		}
		ghostMode = true;
		animExtra.paintJob.load(this.lastKey[0], false, false, false);
		ghostMode = false;
		animExtra.setCarType(this.lastKey[0] & 255);
		this.gridIndex = 0;
		this.bulletCount = 0;
		this.gridOffset = 0;
		if (this.lastOption != 0 && finalPhase) {
			animExtra.handling = 200;
			animExtra.aiEnabled = false;
			int n2 = animExtra.lap;
			animExtra.recording = false;
			animExtra.playback = true;
			animExtra.frame = 0;
			this.finished = 0;
			this.cursorX = 0;
			this.recordMove = this.lastMove;
			this.lastPhase = this.headingAngle;
			this.recordKind = this.kind;
		}
	}
	
	private void setupOpponents() {
		this.cars[0].playerControlled = true;
		this.cars[0].aiEnabled = false;
		this.cars[0].handling = 200;
		final int[] array = new int[5];
		for (int i = 0; i < 5; ++i) {
			array[i] = -1;
		}
		for (int i = 0; i < 4; ++i) {
			this.cars[i].aiEnabled = true;
		}
		if (array[0] == -1) {
			array[0] = player.selectedCar;
		}
		if (array[0] <= 255) {
			this.cars[0].paintJob.setColor(player.colors[array[0]]);
		} else {
			this.cars[0].paintJob.setLivery(array[0]);
		}

		this.cars[0].paintJob.load(array[0] & 255, false, false, false);
		this.cars[0].setCarType(array[0] & 255);
		this.cars[0].playerControlled = true;
		this.cars[0].aiEnabled = false;
		this.cars[0].handling = 200;
		for (int i = 1; i < this.level.opponentCount + 1; ++i) {
			prepareAnimation(i, this.cars[i].nodeIndex - 2);
		}
		for (int i = 1; i < this.level.opponentCount + 1; ++i) {
			this.cars[i].playerControlled = false;
			this.cars[i].aiEnabled = false;
			array[i] = this.byteMap[i];
			if (array[i] == -1) {
				// A byteMap entry of -1 means no car was chosen, so one of car types 0 or 1 is
				// picked at random.
				array[i] = Math.abs(this.random.nextInt()) % 2;
			}
			if (array[i] > 255) {
				this.cars[i].paintJob.setLivery(array[i]);
			} else {
				this.cars[i].paintJob.setLivery(-1);
			}
			this.cars[i].paintJob.load(array[i] & 255, false, true, false);
			this.cars[i].setCarType(array[i] & 255);
			// Opponents get slower the lower their slot: i=1 keeps 232/256 and i=3 keeps 248/256.
			// Each is then scaled by 200 or 220 over 256 depending on difficulty.
			this.cars[i].topSpeed = this.cars[i].topSpeed * (256 - (4 - i << 3)) >> 8;
			int difficulty = 200;
			if (this.level.difficulty != this.fastDifficulty) {
				if (this.level.difficulty != this.normalDifficulty) {
					if (this.level.difficulty == this.bonusDifficulty) {
						difficulty = 220;
					}
				} else {
					difficulty = 200;
				}
			} else {
				difficulty = 220;
			}
			this.cars[i].topSpeed = this.cars[i].topSpeed * difficulty >> 8;
			this.cars[i].lookAhead = 4000;
			this.cars[i].acceleration = this.cars[i].acceleration * 13 >> 3;
			this.cars[i].reactionTime = 1000;
		}
	}

}
