/* Stand-in for the 3D engine's off-screen render target (no registry serves the engine): a plain holder. */
package rajawali.renderer;

import rajawali.materials.textures.ATexture;

public class RenderTarget {

	private final String mName;
	private final int mWidth, mHeight;
	private final ATexture mTexture = new ATexture();
	private boolean mFullscreen = true;

	public RenderTarget(String name, int width, int height) {
		mName = name;
		mWidth = width;
		mHeight = height;
	}

	public void setFullscreen(boolean fullscreen) {
		mFullscreen = fullscreen;
	}

	public ATexture getTexture() {
		return mTexture;
	}
}
