package com.yy.mobile.ui.touch.surface;

/**
 * A cover position: the finger's y on the surface and the swipe direction,
 * SwipeCoverDrawer.DIRECTION_TO_TOP or DIRECTION_TO_BOTTOM.
 */
public class CoverPosInfo {
    private float positionY;
    private int direction;

    public CoverPosInfo(float positionY, int direction) {
        this.positionY = positionY;
        this.direction = direction;
    }

    public float getPositionY() {
        return positionY;
    }

    public void setPositionY(float positionY) {
        this.positionY = positionY;
    }

    public int getDirection() {
        return direction;
    }

    @Override
    public String toString() {
        return "CoverPosInfo{positionY=" + positionY + ", direction=" + direction + '}';
    }
}
