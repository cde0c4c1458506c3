/*
 * These tests drive the camera screen through the Phone helper with a scene image of a given size.
 * The first checks the preview size and position, the captured image, and the local player's
 * picture rebuilt from its RGB565 data. It then checks that FIRE leaves for the menu. Running with
 * no scene must still leave the camera done and the game back at the menu. A scene file
 * overwritten with non-image bytes must give no captured image but still return to the menu.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class CameraTest
{
    @Test
    public void thePictureIsTakenScaledToThePreviewAndBecomesTheLocalPlayers() throws Exception
    {
        Game game = Phone.reset();
        Phone.takePicture(Phone.image(320, 240));

        // A 320x240 source gives a 140x105 preview at (50,108).
        assertEquals(140, game.previewWidth);
        assertEquals(105, game.previewHeight);
        assertEquals(50, game.previewX);
        assertEquals(108, game.previewY);
        assertTrue(game.cameraReady);
        Image captured = game.capturedImage;
        assertEquals(140, captured.getWidth());
        assertEquals(105, captured.getHeight());
        // Pixel (70,52) of the preview is pixel (160,118) of the scene.
        assertEquals(160 * 255 / 320 << 16 | 118 * 255 / 240 << 8 | 0x40, pixel(captured, 70, 52));

        // The local player's picture, rebuilt from its pictureData, is the preview at the
        // picture size in RGB565, and its 8 chunks fit a 512-byte packet with their header.
        Player2 local = game.localPlayer;
        assertEquals(Player2.PICTURE_WIDTH, local.picture.getWidth());
        assertEquals(local.pictureData.length, 8 * local.pictureChunkSize);
        assertTrue(local.pictureChunkSize + 7 <= 512);
        int scene = pixel(captured, 70, 52);
        int picture = pixel(local.picture, Player2.PICTURE_WIDTH / 2, Player2.PICTURE_HEIGHT / 2);
        // RGB565 keeps only the top 5 bits of red and blue, so the colours are compared on those
        // bits.
        assertEquals(scene & 0xf8f8f8, picture & 0xf8f8f8);

        assertEquals(Game.STATE_CAMERA, game.state);
        // The camera has already stopped and a picture exists, so updateCamera's fall-through
        // sends this FIRE to the menu.
        Phone.press(Settings.FIRE);
        assertEquals(Game.STATE_MENU, game.state);
    }

    @Test
    public void withoutACameraTheGameGoesOn() throws Exception
    {
        Game game = Phone.reset();
        Phone.takePicture(null);
        assertTrue(game.cameraDone);
        assertFalse(game.cameraReady);
        assertEquals(Game.STATE_MENU, game.state);
    }

    @Test
    public void aSnapshotThatIsNoImageFailsTheCamera() throws Exception
    {
        Game game = Phone.reset();
        File scene = Phone.image(240, 320);
        // The camera reads its scene from this property; entry 2 of the menu is "Take a picture".
        System.setProperty("camera.image", scene.getPath());
        Phone.choose(2);
        // Waits up to 2 s for the camera to come up, then a little longer for the preview to
        // settle.
        for(int i = 0; i < 200 && !game.cameraDone; i++)
            Thread.sleep(10);
        Thread.sleep(100);
        assertEquals(150, game.previewWidth);
        // Three bytes are no decodable image, so the snapshot fails, capturedImage stays null and
        // updateCamera goes to the menu.
        FileOutputStream out = new FileOutputStream(scene);
        out.write(new byte[] { 1, 2, 3 });
        out.close();

        Phone.press(Settings.FIRE);
        assertNull(game.capturedImage);
        assertTrue(game.cameraReady);
        assertEquals(Game.STATE_MENU, game.state);
    }

    private static int pixel(Image image, int x, int y)
    {
        int rgb[] = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha is dropped so results compare as plain 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }
}
