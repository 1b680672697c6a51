/*
 * Plain stand-in for the camera library com.commonsware.cwac.cam2 (CommonsWare), which no registry
 * serves; a camera is a device and is not rebuilt. Written from the project's only caller,
 * CameraActivity. Which cameras may be used: those facing the given way, or with
 * facingExactMatch(false) any camera, starting with that one.
 */
package com.commonsware.cwac.cam2;

public class CameraSelectionCriteria {

    final Facing mFacing;
    final boolean mFacingExactMatch;

    private CameraSelectionCriteria(Facing facing, boolean facingExactMatch) {
        mFacing = facing;
        mFacingExactMatch = facingExactMatch;
    }

    public static class Builder {
        private Facing mFacing = Facing.BACK;
        private boolean mFacingExactMatch;

        public Builder facing(Facing facing) {
            mFacing = facing;
            return this;
        }

        public Builder facingExactMatch(boolean facingExactMatch) {
            mFacingExactMatch = facingExactMatch;
            return this;
        }

        public CameraSelectionCriteria build() {
            return new CameraSelectionCriteria(mFacing, mFacingExactMatch);
        }
    }
}
