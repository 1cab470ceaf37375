import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static int[] rgbData;

	private static int imageWidth;

	private static int imageHeight;

	/**
	 * Type tag of the PNG image-data chunk.
	 */
	private static byte[] idatTag = "IDAT".getBytes();

	private static byte[] chunkBuffer = new byte[4096];

	private static byte[] pngData = new byte[1277890];

	private static boolean imageReady;

	private static byte[] inflatedData = new byte[1277890];

	private static int dataLength;

	private static int readPos = 0;

	private static int writePos = 0;

	private static byte[] resourceData;

	private static int percent = 100;

	private static int tickCount;

	private static int selectedIndex = -1;

	private static int previousIndex = -1;

	private static int pointerX;

	private static int pointerY;

	private static int pointerState;

	private static boolean needsRepaint;

	private static boolean isRunning;

	private static byte loadStage;

	private static boolean soundOn;

	private static boolean vibrationOn;

	private static DataInputStream dataInput;

	private static String[] texts = new String[250];

	private static boolean initialized = false;

	private static boolean menuVisible;

	private static boolean dialogVisible;

	private static int[] params = new int[5];

	private static int screenState;

	private static SceneNode[] nodes;

	private static int[] actorX;

	private static int animFrameB;

	private static String statusText;

	/**
	 * Sets this node's state to 1, then walks the nextSibling chain and changes only siblings in
	 * state 0. Other states are left as they are.
	 */
	private static void moveToFront(int nodeID) {
		for (setNodeState(nodeID, 1), 
			nodeID = nodes[findItemIndex(nodeID)].nextSibling; 
					nodeID != -1; 
					nodeID = nodes[findItemIndex(nodeID)].nextSibling)
			if (getNodeState(nodeID) == 0)
				setNodeState(nodeID, 1);
	}

	/**
	 * Mirror of moveToFront: sets state 0 and changes only siblings in state 1.
	 */
	private static void moveToBack(int nodeID) {
		for (setNodeState(nodeID, 0), 
				nodeID = nodes[findItemIndex(nodeID)].nextSibling; 
						nodeID != -1; 
						nodeID = nodes[findItemIndex(nodeID)].nextSibling)
			if (getNodeState(nodeID) == 1)
				setNodeState(nodeID, 0);
	}

	/**
	 * Creates a node, names it and adds flag 0x80, returning the new id.
	 */
	private static int getNodes(int parentNodeID, int nodeParam1, String str, int nodeParam2, int nodeParam3, int nodeParam4, int nodeParam5) {
		int nodeID = addNode(parentNodeID, nodeParam1, nodeParam2, nodeParam3, nodeParam4, nodeParam5, true);
		setNodeName(nodeID, str);
		addFlags(nodeID, 0x80);
		return nodeID;
	}

	private static boolean isContainer(int nodeID) {
		int state = getNodeState(nodeID);
		return ((state == 5) || (state == 4));
	}

	/**
	 * Depth-first hit test in absolute coordinates, with the right and bottom edges exclusive. A
	 * node in state 4 or 5 blocks its whole subtree. The first child hit in index order wins;
	 * otherwise the node itself is returned.
	 */
	private static int findNodeAt(SceneNode node, int px, int py) {
        int left = accumulateX(node.id, 0);
        int top = accumulateY(node.id, 0);
        if (px < left || py < top || px >= left + node.width || py >= top + node.height || isContainer(node.id))
          return -1; 
        for (int i = 0; i < node.childCount; i++) {
          SceneNode child = nodes[getChildIndex(node, i)];
          int hit = findNodeAt(child, px, py);
          if (hit != -1)
            return hit; 
        } 
        SceneNode sceneNode = node;
        return sceneNode.id;
      }

	/**
	 * Limits are whole units; comparisons shift them to 8.8. Integer.MIN_VALUE/MAX_VALUE leave a
	 * side unbounded.
	 */
	private static void setLimits(int nodeId, int minX, int minY, int maxX, int maxY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		initNodeDefaults(sceneNode);
		sceneNode.values[8] = maxX;
		sceneNode.values[10] = maxY;
		sceneNode.values[9] = minX;
		sceneNode.values[11] = minY;
	}

	private static boolean exists(int nodeId) {
		if (findItemIndex(nodeId) != -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * -1 leaves an axis unchanged. Without flag 0x10/0x20 the offset copies the anchor, so the
	 * spring delta on that axis becomes zero.
	 */
	private static void setOffset(int nodeId, int posX, int posY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		if (posX != -1)
			if ((sceneNode.flags & 0x10) != 0) {
				sceneNode.values[4] = localX(nodeId, posX) << 8;
			} else {
				sceneNode.values[4] = sceneNode.values[6];
			} 
		if (posY != -1)
			if ((sceneNode.flags & 0x20) != 0) {
				sceneNode.values[5] = localY(nodeId, posY) << 8;
			} else {
				sceneNode.values[5] = sceneNode.values[7];
			} 
	}

	private static void setOffsetAlt(int nodeId, int posX, int posY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		if (posX != -1)
			if ((sceneNode.flags & 0x10) != 0) {
				sceneNode.values[6] = localX(nodeId, posX) << 8;
			} else {
				sceneNode.values[6] = sceneNode.values[4];
			} 
		if (posY != -1)
			if ((sceneNode.flags & 0x20) != 0) {
				sceneNode.values[7] = localY(nodeId, posY) << 8;
			} else {
				sceneNode.values[7] = sceneNode.values[5];
			} 
	}

	private static int hitTestRoot(int px, int py) {
		return findNodeAt(nodes[0], px, py);
	}
	
	private static void setProperty(int nodeId, int index, int value) {
		int i = index;
		// bit 15 of the index marks a value given in whole units, stored as 8.8 fixed point
		if ((index & 0x8000) != 0) {
			i &= ~0x8000;
			value <<= 8;
		}
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		initNodeDefaults(sceneNode);
		nodes[findItemIndex(nodeId)].values[i] = value;
	}

	/**
	 * Signed 8.8 correction that brings pos back inside [min, max]. For example, min 10 and pos
	 * 2304 (9.0) give 256. Returns 0 inside the limits or when values is null.
	 */
	private static int getClampDeltaY(SceneNode node, int pos) {
		int delta = 0;
		if (node.values != null) {
			int min = node.values[11];
			int max = node.values[10];
			if (pos < min << 8 && min != Integer.MIN_VALUE)
				delta = (min << 8) - pos; 
			if (pos > max << 8 && max != Integer.MAX_VALUE)
				delta = (max << 8) - pos; 
		} 
		int result = delta;
		return result;
	}

	private static int getClampDeltaX(SceneNode node, int pos) {
		int delta = 0;
		if (node.values != null) {
			int min = node.values[9];
			int max = node.values[8];
			if (pos < min << 8 && min != Integer.MIN_VALUE)
				delta = (min << 8) - pos; 
			if (pos > max << 8 && max != Integer.MAX_VALUE)
				delta = (max << 8) - pos; 
		} 
		int result = delta;
		return result;
	}

	/**
	 * Current and previous positions are set equal, so the implicit velocity becomes zero, and any
	 * pending target is cancelled. Integer.MIN_VALUE leaves an axis alone.
	 */
	private static void setPositionClamped(int nodeId, int newX, int newY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		if (newX != Integer.MIN_VALUE) {
			if (newX < sceneNode.values[9])
				newX = sceneNode.values[9]; 
			if (newX > sceneNode.values[8])
				newX = sceneNode.values[8]; 
			sceneNode.values[2] = newX << 8;
			sceneNode.values[0] = newX << 8;
			sceneNode.values[28] = Integer.MIN_VALUE;
		} 
		if (newY != Integer.MIN_VALUE) {
			if (newY < sceneNode.values[11])
				newY = sceneNode.values[11]; 
			if (newY > sceneNode.values[10])
				newY = sceneNode.values[10]; 
			sceneNode.values[3] = newY << 8;
			sceneNode.values[1] = newY << 8;
			sceneNode.values[29] = Integer.MIN_VALUE;
		} 
	}

	/**
	 * Stores a clamped 8.8 target that updatePhysics pulls toward with the snap stiffness.
	 */
	private static void setTargetClamped(int nodeId, int newX, int newY) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		if (newX != Integer.MIN_VALUE) {
			if (newX < sceneNode.values[9])
				newX = sceneNode.values[9]; 
			if (newX > sceneNode.values[8])
				newX = sceneNode.values[8]; 
			sceneNode.values[28] = newX << 8;
		} 
		if (newY != Integer.MIN_VALUE) {
			if (newY < sceneNode.values[11])
				newY = sceneNode.values[11]; 
			if (newY > sceneNode.values[10])
				newY = sceneNode.values[10]; 
			sceneNode.values[29] = newY << 8;
		} 
	}

	/**
	 * Mode 1 returns the stored child id, modes 2 and 3 return the grid index, and any other mode
	 * returns 0.
	 */
	private static int getCurentFrame(int nodeId) {
		SceneNode sceneNode = nodes[findItemIndex(nodeId)];
		int frame = 0;
		int value = sceneNode.values[27];
		switch (sceneNode.values[21]) {
		case 1:
			frame = value;
			break;
		case 2:
		case 3:
			frame = value / (sceneNode.values[24] >> 8);
			break;
		} 
		return frame;
	}

	/**
	 * Adds x of this node and of every node after it on the nextSibling chain.
	 */
	private static int sumX(int nodeId, int offset) {
		while (nodeId != -1) {
			SceneNode sceneNode = nodes[findItemIndex(nodeId)];
			nodeId = nodes[findItemIndex(nodeId)].nextSibling;
			offset += sceneNode.x;
		} 
		return offset;
	}

	/**
	 * Same as sumX, but also adds the whole part of values[1] where values exist.
	 */
	private static int sumY(int nodeId, int offset) {
		while (nodeId != -1) {
			SceneNode sceneNode = nodes[findItemIndex(nodeId)];
			int posY = 0;
			if (sceneNode.values != null)
				posY = sceneNode.values[1] >> 8; 
			nodeId = nodes[findItemIndex(nodeId)].nextSibling;
			offset = offset + posY + sceneNode.y;
		} 
		return offset;
	}

	// Advances the fixed-point (8.8) motion of a node and its children by one step.
	private static void updatePhysics(SceneNode node) {
		if (node.values != null) {
			int x = node.values[0];
			int y = node.values[1];
			int anchorX = node.values[6];
			int anchorY = node.values[7];
			int offsetX = node.values[4];
			int offsetY = node.values[5];
			int minX = node.values[9];
			int maxX = node.values[8];
			int minY = node.values[11];
			int maxY = node.values[10];
			int prevX = node.values[2];
			int prevY = node.values[3];
			int targetX = node.values[28];
			int targetY = node.values[29];
			int springX = node.values[12];
			int springY = node.values[13];
			int limitStiffnessX = node.values[14];
			int limitStiffnessY = node.values[15];
			int frictionX = node.values[16];
			int frictionY = node.values[17];
			int frictionScale = node.values[18];
			int snapStiffnessX = node.values[22];
			int snapStiffnessY = node.values[23];
			int frame = node.values[27];
			int restX = node.values[30] << 8;
			int restY = node.values[31] << 8;
			boolean limitY = (node.flags & 0x200) != 0;
			boolean limitX = (node.flags & 0x100) != 0;
			int startX = x;
			int startY = y;
			int offsetDeltaX = anchorX - offsetX;
			int offsetDeltaY = anchorY - offsetY;
			int clampX = getClampDeltaX(node, x);
			int clampY = getClampDeltaY(node, y);
			if (!limitY)
				clampY = 0; 
			if (!limitX)
				clampX = 0; 
			// Velocity is implicit: the current position minus the previous one, per step, in 8.8.
			int velocityX = x - prevX;
			int velocityY = y - prevY;
			// Stiffness and deltas are both 8.8, so the products are 16.16. They are kept in long
			// and shifted back by 8 when the forces are summed.
			long limitForceY = limitStiffnessY * clampY;
			long springForceY = springY * offsetDeltaY;
			long limitForceX = limitStiffnessX * clampX;
			long springForceX = springX * offsetDeltaX;
			int snapMode = node.values[21];
			int snapDeltaX = 0;
			int snapDeltaY = 0;
			if (snapMode != 0) {
				int snapY = node.values[26];
				int snapX = node.values[25];
				// glide estimates how far the node coasts before friction stops it:
				// slide²/friction/2. For example, velocity 1024 and friction 256 give slide 768
				// and glide 768*768/256 >> 1 = 1152, which is 4.5 units. Both friction values must
				// be nonzero whenever snapMode is not 0.
				long slideX = velocityX - (long) (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * frictionX;
				long slideY = velocityY - (long) (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * frictionY;
				long glideX = (velocityX == 0 ? 0 : velocityX < 0 ? -1 : 1) * (slideX * slideX / frictionX) >> 1;
				long glideY = (velocityY == 0 ? 0 : velocityY < 0 ? -1 : 1) * (slideY * slideY / frictionY) >> 1;
				int driftX = 0;
				int driftY = 0;
				// Drift moves the sampled point one step of values[32]/[33] toward the rest
				// position before choosing a snap.
				if (x - restX > 0)
					driftX = -node.values[32] << 8; 
				if (x - restX < 0)
					driftX = node.values[32] << 8; 
				if (y - restY > 0)
					driftY = -node.values[33] << 8; 
				if (y - restY < 0)
					driftY = node.values[33] << 8; 
				if (snapMode == 1) {
					int stopX = (snapX << 8) - (int) glideX;
					int stopY = (snapY << 8) - (int) glideY;
					int alignment = node.values[24];
					int predictedChild = findNearestChild(node.id, driftX + stopX >> 8, driftY + stopY >> 8, alignment);
					int currentChild = findNearestChild(node.id, (driftX >> 8) + snapX, (driftY >> 8) + snapY, alignment);
					// It snaps only when the predicted stop and the current point fall in the same
					// child, so a fast node is not held by a child it will coast past.
					if (predictedChild != -1 && currentChild != -1 && predictedChild == currentChild) {
						SceneNode child = nodes[findItemIndex(predictedChild)];
						if (frame != currentChild) {
							setSlot(0, predictedChild);
							node.values[27] = predictedChild;
							applyFlags(node.id, 65536);
							frame = currentChild;
						} 
						if (node.mode == 0 || node.mode == 1) {
							int childX = child.x + (x >> 8);
							int childY = child.y + (y >> 8);
							// Alignment bits: 0x1 is horizontal centre, 0x8 is the right edge, 0x2
							// is vertical centre, 0x20 is the bottom edge.
							if ((alignment & 0x1) != 0)
								childX += child.width >> 1; 
							if ((alignment & 0x8) != 0)
								childX += child.width; 
							if ((alignment & 0x2) != 0)
								childY += child.height >> 1; 
							if ((alignment & 0x20) != 0)
								childY += child.height; 
							// Subtraction binds tighter than shift, so this is (snapX - childX) <<
							// 8.
							snapDeltaX = snapX - childX << 8;
							snapDeltaY = snapY - childY << 8;
						} 
					} 
				} 
				if (snapMode == 2 || snapMode == 3) {
					int gridSize = node.values[24];
					if (snapMode == 2) {
						int predictedSnap = roundToMultiple(driftX + x + (int) glideX, gridSize);
						int currentSnap = roundToMultiple(driftX + x, gridSize);
						if (predictedSnap >> 8 < minX)
							predictedSnap = minX << 8; 
						if (currentSnap >> 8 < minX)
							currentSnap = minX << 8; 
						if (predictedSnap >> 8 > maxX)
							predictedSnap = maxX << 8; 
						if (currentSnap >> 8 > maxX)
							currentSnap = maxX << 8; 
						// Frame is kept in whole units, while slot 0 gets the grid index. For
						// example, a snap at 96.0 on a 32-unit grid (8192) gives frame 96 and slot
						// value 3.
						if (frame != predictedSnap >> 8) {
							setSlot(0, predictedSnap / gridSize);
							applyFlags(node.id, 65536);
							frame = predictedSnap >> 8;
						} 
						if (predictedSnap == currentSnap && (node.mode == 0 || node.mode == 1))
							snapDeltaX = predictedSnap - x; 
					} 
					if (snapMode == 3) {
						int predictedSnap = roundToMultiple(driftY + y + (int) glideY, gridSize);
						int currentSnap = roundToMultiple(driftY + y, gridSize);
						if (predictedSnap < minY)
							predictedSnap = minY << 8; 
						if (currentSnap < minY)
							currentSnap = minY << 8; 
						if (predictedSnap > maxY)
							predictedSnap = maxY << 8; 
						if (currentSnap > maxY)
							currentSnap = maxY << 8; 
						if (frame != predictedSnap >> 8) {
							setSlot(0, predictedSnap / gridSize);
							applyFlags(node.id, 65536);
							frame = predictedSnap >> 8;
						} 
						if (predictedSnap == currentSnap && (node.mode == 0 || node.mode == 1))
							snapDeltaY = predictedSnap - y; 
					} 
				} 
			} 
			int targetDeltaX = 0;
			int targetDeltaY = 0;
			// A target counts as reached and is cleared once 0 <= delta < 256. A delta of -1
			// shifts to -1 and keeps the target.
			if (targetX != Integer.MIN_VALUE && (targetDeltaX = targetX - x) >> 8 == 0)
				node.values[28] = Integer.MIN_VALUE; 
			if (targetY != Integer.MIN_VALUE && (targetDeltaY = targetY - y) >> 8 == 0)
				node.values[29] = Integer.MIN_VALUE; 
			// An active target on an axis overrides snapping on that axis.
			if (targetDeltaX != 0)
				snapDeltaX = 0; 
			if (targetDeltaY != 0)
				snapDeltaY = 0; 
			long snapForceX = snapStiffnessX * snapDeltaX;
			long snapForceY = snapStiffnessY * snapDeltaY;
			long targetForceX = snapStiffnessX * targetDeltaX;
			long targetForceY = snapStiffnessY * targetDeltaY;
			int forceX = (int) (springForceX + limitForceX + snapForceX + targetForceX >> 8);
			int forceY = (int) (springForceY + limitForceY + snapForceY + targetForceY >> 8);
			// Acceleration per step is capped at 35 times values[19]/[20].
			int maxSpeedX = 35 * node.values[19];
			int maxSpeedY = 35 * node.values[20];
			int accelX = (forceX < -maxSpeedX) ? -maxSpeedX : ((forceX > maxSpeedX) ? maxSpeedX : forceX);
			int accelY = (forceY < -maxSpeedY) ? -maxSpeedY : ((forceY > maxSpeedY) ? maxSpeedY : forceY);
			int newVelocityX = velocityX + accelX;
			int newVelocityY = velocityY + accelY;
			int dampingX = frictionX;
			int dampingY = frictionY;
			// Friction is multiplied by frictionScale while the node is outside its limits or away
			// from its anchor.
			if (clampX != 0 || offsetDeltaX != 0)
				dampingX = frictionX * frictionScale; 
			if (clampY != 0 || offsetDeltaY != 0)
				dampingY = frictionY * frictionScale; 
			int frictionStepX = dampingX * -((newVelocityX == 0) ? 0 : ((newVelocityX < 0) ? -1 : 1));
			int frictionStepY = dampingY * -((newVelocityY == 0) ? 0 : ((newVelocityY < 0) ? -1 : 1));
			// Friction only brings the velocity to zero and never reverses its sign.
			if (((frictionStepX < 0) ? -frictionStepX : frictionStepX) > ((newVelocityX < 0) ? -newVelocityX : newVelocityX))
				frictionStepX = -newVelocityX; 
			if (((frictionStepY < 0) ? -frictionStepY : frictionStepY) > ((newVelocityY < 0) ? -newVelocityY : newVelocityY))
				frictionStepY = -newVelocityY; 
			int dampedX = newVelocityX + frictionStepX;
			int dampedY = newVelocityY + frictionStepY;
			// balanceY is the displacement where the active forces cancel. If this step would
			// carry past it in the same direction, acceleration and velocity are scaled by
			// balance/distance and halved.
			int balanceY = (int) ((targetForceY + snapForceY + limitForceY + springForceY)
					/ ((clampY != 0 ? limitStiffnessY : 0) + springY + (snapDeltaY != 0 ? snapStiffnessY : 0) + (targetDeltaY != 0 ? snapStiffnessY : 0)));
			int distanceY;
			if (accelY != 0
					&& (dampedY + (accelY >> 1) == 0 ? 0 : dampedY + (accelY >> 1) < 0 ? -1 : 1) == (balanceY == 0 ? 0 : balanceY < 0 ? -1 : 1)
					&& (balanceY < 0 ? -balanceY : balanceY) < (dampedY + (accelY >> 1) < 0 ? -(dampedY + (accelY >> 1)) : dampedY + (accelY >> 1))
					&& (distanceY = dampedY + (accelY >> 1) < 0 ? -(dampedY + (accelY >> 1)) : dampedY + (accelY >> 1)) > 0) {
				accelY = (int) (((long) (int) ((long) (balanceY < 0 ? -balanceY : balanceY) * accelY >> 8) << 8) / distanceY) >> 1;
				dampedY = (int) (((long) (int) ((long) (balanceY < 0 ? -balanceY : balanceY) * dampedY >> 8) << 8) / distanceY) >> 1;
			} 
			int balanceX = (int) ((targetForceX + snapForceX + limitForceX + springForceX)
					/ ((clampX != 0 ? limitStiffnessX : 0) + springX + (snapDeltaX != 0 ? snapStiffnessX : 0) + (targetDeltaX != 0 ? snapStiffnessX : 0)));
			int distanceX;
			if (accelX != 0
					&& (dampedX + (accelX >> 1) == 0 ? 0 : dampedX + (accelX >> 1) < 0 ? -1 : 1) == (balanceX == 0 ? 0 : balanceX < 0 ? -1 : 1)
					&& (balanceX < 0 ? -balanceX : balanceX) < (dampedX + (accelX >> 1) < 0 ? -(dampedX + (accelX >> 1)) : dampedX + (accelX >> 1))
					&& (distanceX = dampedX + (accelX >> 1) < 0 ? -(dampedX + (accelX >> 1)) : dampedX + (accelX >> 1)) > 0) {
				accelX = (int) (((long) (int) ((long) (balanceX < 0 ? -balanceX : balanceX) * accelX >> 8) << 8) / distanceX) >> 1;
				dampedX = (int) (((long) (int) ((long) (balanceX < 0 ? -balanceX : balanceX) * dampedX >> 8) << 8) / distanceX) >> 1;
			} 
			int clampedX = (dampedX < -maxSpeedX) ? -maxSpeedX : ((dampedX > maxSpeedX) ? maxSpeedX : dampedX);
			int clampedY = (dampedY < -maxSpeedY) ? -maxSpeedY : ((dampedY > maxSpeedY) ? maxSpeedY : dampedY);
			// The move is velocity plus half the acceleration, as for constant acceleration over
			// one step.
			int moveX = clampedX + (accelX >> 1);
			int moveY = clampedY + (accelY >> 1);
			node.values[34] = moveX;
			node.values[35] = moveY;
			int newX = x + moveX;
			int newY = y + moveY;
			// The start position becomes the previous position, so the next step's implicit
			// velocity equals moveX/moveY.
			node.values[2] = startX;
			node.values[3] = startY;
			node.values[6] = anchorX;
			node.values[7] = anchorY;
			node.values[0] = newX;
			node.values[1] = newY;
			node.values[27] = frame;
		} 
		// Children are updated after their parent, depth first.
		for (int i = 0; i < node.childCount; i++) {
			SceneNode child = nodes[getChildIndex(node, i)];
			updatePhysics(child);
		} 
	}

	/**
	 * Movement of the last physics step in 8.8.
	 */
	private static int getDeltaX(int nodeId) {
		int delta = nodes[findItemIndex(nodeId)].values[34];
		return delta;
	}

	private static int getDeltaY(int nodeId) {
		int delta = nodes[findItemIndex(nodeId)].values[35];
		return delta;
	}

	// The argument is not used; the screen state always becomes 2.
	private static void setState(int state) {
		if (2 != screenState) {
			int previous = screenState;
			screenState = 2;
			if (previous == 2 && 
					animFrameB != -1 && 
					exists(animFrameB))
				moveToBack(animFrameB); 
			// Leaving state 1 clears the focus.
			if (previous == 1)
				setFocus(-1); 
		} 
	}

	/**
	 * Walks the nextSibling chain and returns the first node whose mask holds every requested bit.
	 * Returns -1 if there is none or nodeID is -1.
	 */
	private static int findByFlags(int nodeID, int flags) {
		while (nodeID != -1) {
			SceneNode sceneNode = nodes[findItemIndex(nodeID)];
			if ((sceneNode.mask & flags) == flags)
				return sceneNode.id; 
			nodeID = sceneNode.nextSibling;
		} 
		return -1;
	}

	private static int findByFlagsAt(int flags, int px, int py) {
		int hit = hitTestRoot(px, py);
		return findByFlags(hit, flags);
	}
	
	private static void setSlot(int slot, int value) {
		actorX[slot] = value;
	}
}
