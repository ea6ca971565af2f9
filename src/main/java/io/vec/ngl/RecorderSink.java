/*
 * Feeds frames to a RecordingSession encoder. setProfile, setOutput and setListener must come
 * before start, which validates the settings, starts the session and picks where frames go: a
 * window surface on the session's Surface when it offers one, else an offscreen image. consume
 * then renders each frame through the session's input program to that target, and stop ends the
 * session and frees the GL objects.
 */
package io.vec.ngl;

import android.view.Surface;

import io.vec.util.Logger;
import io.vec.ngl.media.MediaImpl;
import io.vec.ngl.media.RecordingConfig;
import io.vec.ngl.media.RecordingSession;

import java.util.Map;

public class RecorderSink extends ImageSink {
  private NGLContext glContext;
  private NGLProgram program;
  private NGLImage intermediateImage;

  /**
   * -1 selects the offscreen path; a handle from createWindowSurface selects the window surface
   * path.
   */
  private int surfaceHandle;
  private boolean recording;

  private RecordingConfig profile;
  private String outputPath;
  private Map<String, String> metadata;
  private RecordingSession recorder;
  private MediaImpl.Listener listener;

  public void setProfile(RecordingConfig profile) {
    this.profile = profile;
  }

  public void setOutput(String outputPath, Map<String, String> metadata) {
    this.outputPath = outputPath;
    this.metadata = metadata;
  }

  public RecorderSink(NGLContext parentContext) {
    super(parentContext);

    this.glContext = parentContext;
  }

  /**
   * Any failure, including a missing profile or output path, is logged, the session is stopped if
   * it was made, and false is returned.
   */
  public boolean start() {

    try {
      validate();

      // Start recorder impl.
      recorder = new RecordingSession(profile);
      recorder.setListener(listener);
      recorder.setOutput(outputPath, metadata);
      recorder.start();

      // Set up the encoder input.
      setupSurface();

      recording = true;
    } catch (Exception e) {
      Logger.exception("NGLRecorder", e);
      if (recorder != null) {
        recorder.stop();
        recorder = null;
      }
    }
    return recording;
  }

  @Override
  public void consume(NGLImage image) {
    // Render to program.
    if (recording) {
      if (surfaceHandle >= 0) {
        glContext.makeCurrent(surfaceHandle);

        program.setInput(image);
        program.render(null);

        glContext.setPresentationTime(image.getTimestamp());
        glContext.swapBuffers();
      } else {
        program.setInput(image);
        program.render(intermediateImage);

        intermediateImage.setTimestamp(image.getTimestamp());
        recorder.writeVideoFrame(intermediateImage);
      }
    }
  }

  public void writeAudio(byte[] audioData) {
    if (recording) {
      recorder.writeTextData(audioData);
    }
  }

  public void pause() {
    if (recording) {
      recorder.pause();
    }
  }

  public void resume() {
    if (recording) {
      recorder.resume();
    }
  }

  /**
   * The session stops before the GL objects are freed; a second call does nothing, and the result
   * is always true.
   */
  public boolean stop() {
    if (recording) {
      recording = false;

      recorder.stop();

      releaseResources();
    }
    return !recording;
  }

  private void validate() {
    if (profile == null) {
      throw new RuntimeException("No profile defined!");
    }
    if (outputPath == null) {
      throw new RuntimeException("No output file defined!");
    }
  }

  private void setupSurface() {
    // Setup surface program.
    program = recorder.getInputProgram();
    program.setAttribute("a_texcoord", profile.getTextureCoords(), 2);
    program.setAttribute("a_position", profile.getVertexCoords(), 2);
    program.setViewport(0, 0, profile.getVideoWidth(), profile.getVideoHeight());

    // Use the encoder surface, or fall back to an offscreen image.
    Surface surface = recorder.getSurface();

    if (surface != null) {
      surfaceHandle = glContext.createWindowSurface(surface);
    } else {
      surfaceHandle = -1;
      intermediateImage = new NGLImage(0, profile.getVideoWidth(),
        profile.getVideoHeight(), 1, 1);
    }
  }

  private void releaseResources() {
    if (program != null) {
      program.release();
      program = null;
    }
    if (intermediateImage != null) {
      intermediateImage.release();
      intermediateImage = null;
    }
    if (surfaceHandle >= 0) {
      glContext.destroySurface(surfaceHandle);
      surfaceHandle = -1;
    }
  }

  public void setListener(final MediaImpl.Listener listener) {
    this.listener = listener;
  }
}
