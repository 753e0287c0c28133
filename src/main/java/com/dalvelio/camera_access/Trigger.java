package com.dalvelio.camera_access;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Trigger {
  
  private final Camera camera;
  /**
   * Daemon thread running TriggerRound; it also serves as the monitor that registrations notify,
   * so it must exist before the constructor starts it.
   */
  private final Thread runner = com.dalvelio.util.DaemonThreadFactory.newDaemonThread( new TriggerRound(), "trigger round" );
  
  // A single buffer reused for every sampling of the camera lines
  private final com.dalvelio.image.GrayscaleImage grayscaleImage = new com.dalvelio.image.GrayscaleImage();
  
  /**
   * Each listener watches one point against the color it had at registration; removing the entry
   * is what stops further calls.
   */
  private final ConcurrentHashMap<TriggerListener, PointColor> map = new ConcurrentHashMap<>();
  private volatile boolean running = true;
  
  /**
   * Whether there is an active trigger
   */
  public final boolean isActive() {
    return running && !map.isEmpty();
  }
  
  public Trigger( Camera camera ) {
    this.camera = camera;
    // The thread starts at once and waits on runner until the first listener is registered.
    runner.start();
  }
  
  public void dispose() {
    running = false;
    // The interrupt wakes the runner from wait or sleep so it sees running is false.
    runner.interrupt();
  }
  
  private static class PointColor {
    public final Point point;
    public final short originalColor;
    public PointColor( Point point, short color ) { this.point = point; this.originalColor = color; }
  }
  
  /**
   * Starts listening for triggers
   * @param listener Gets notified
   * @param point The point to watch
   * @return Whether check was successfully initialized
   */
  public boolean initTrigger( TriggerListener listener, java.awt.Point point ) {
    short[] colors = checkColorAtPoints( point );
    // The camera has stopped
    if( null == colors ) return false;
    short color = colors[0];
    // A negative median marks an out-of-bounds point, which is not registered and returns false.
    if( color >= 0 ) 
      synchronized( runner ) {
        // The point is copied so later changes to the caller's Point don't move the watched spot.
        map.put( listener, new PointColor( new java.awt.Point( point ), color ) );
        // Wakes the runner if it is waiting on an empty map.
        runner.notifyAll();
      }
    return color >= 0;
  }
   
  /**
   * Return the color of the point on the camera view
   * @param points The coordinates expressed in camera capture resolution
   * @return The color at the specified points as grayscale luminocity
   */
  private synchronized short[] checkColorAtPoints( java.awt.Point... points ) {
    // Requires at least one point. Returns one median per point, -1 for points outside the
    // capture, or null once the camera stops.
    final int cameraWidth = camera.getSourceWidth();
    final int cameraHeight = camera.getSourceHeight();
    
    int minY = points[0].y;
    int maxY = points[0].y;
    for( int i = 1; i < points.length; ++i ) {
      if( points[i].y < minY ) minY = points[i].y;
      if( points[i].y > maxY ) maxY = points[i].y;
    } 
    // Add a pixel in every direction in order to get the 4 surrounding pixels; the window is kept
    // inside the picture, so points outside it still give at least one row to copy.
    minY = Math.min( cameraHeight - 1, Math.max( 0, minY - 1 ) );
    // Only rows spanning the points plus one row each side are copied, e.g. y=10 and y=12 give
    // rows 9..13, height 5.
    maxY = Math.max( 0, Math.min( cameraHeight - 1, maxY + 1 ) );
    final int subImageHeight = ( maxY - minY + 1 );
    grayscaleImage.setWidth( cameraWidth );
    grayscaleImage.setHeight( subImageHeight );
    if( !grayscaleImage.isConsistent() ) grayscaleImage.initialize();
    // Retries every 10 ms while no frame is available; an interrupt during the sleep surfaces as a
    // RuntimeException.
    while( camera.copyLinesFromCurrentImage( grayscaleImage.getImage(), minY, maxY ) == -1L ) {
      if( !camera.isCameraRunning() ) return null;
      try{ Thread.sleep(10); } catch( Throwable t ){ throw new RuntimeException( t ); }
    }
    
    short[] medians = new short[ points.length ];
    int i=0;
    for( java.awt.Point point : points ) {
      // out of bounds?
      if(
          point.x < 0 ||
          point.x >= cameraWidth ||
          point.y < 0 ||
          point.y >= cameraHeight
        ) {
        // a marker of OOB
        medians[i] = -1;
      } else {
        // Rows are relative to minY; neighbours are clamped to the edges, so an edge pixel counts
        // twice.
        short iC = grayscaleImage.getIntensityAt( point.x, point.y - minY );
        short iU = grayscaleImage.getIntensityAt( point.x, Math.max( point.y - minY - 1, 0 ) );
        short iD = grayscaleImage.getIntensityAt( point.x, Math.min( point.y - minY + 1, subImageHeight - 1 ) );
        short iL = grayscaleImage.getIntensityAt( Math.max( point.x - 1, 0), point.y - minY );
        short iR = grayscaleImage.getIntensityAt( Math.min( point.x + 1, cameraWidth - 1 ), point.y - minY );
        // Median of centre and four neighbours ignores one noisy pixel, e.g. 10,200,12,11,13 gives
        // 12.
        medians[i] = median( iC, iU, iD, iL, iR );
      }
      ++i;
    }
    return medians;
  }
  
  /**
   * Assumes integers.
   */
  private short median( short... intensities ) {
    // Sorts the argument array in place.
    Arrays.sort( intensities );
    // Even counts average the two middle values, rounding down.
    if( 0 == ( intensities.length & 1 ) ) {
      // even
      return (short) ( ( intensities[( intensities.length >> 1 )] + intensities[(( intensities.length >> 1 ) - 1)] ) >> 1 );
    } else {
      // the middle is the median
      return intensities[( intensities.length - 1) >> 1];
    }
  }
  
  /**
   * Unregister all requests to be notified
   */
  public void cancelAll() {
    // Locking on map means that after this returns, no cancelled listener will be fired.
    synchronized( map ) {
      map.clear();
    }
  }
  
  /**
   * Makes sure the specified listener does not get notified about color
   * @param listener The action
   */
  public void cancelTrigger( TriggerListener listener ) {
    synchronized( map ) {
      map.remove( listener );
    }
  }
  
  /**
   * Whether the specified listener is still waiting for a notification
   * @param listener The action
   */
  public boolean isWaiting( TriggerListener listener ) {
    return map.containsKey( listener );
  }
  
  /**
   * To a listener waiting for a notification
   */
  public static interface TriggerListener {
    
    /**
     * Called once; the listener is unregistered afterwards
     */
    public void triggerFired();
  }
  
  /**
   * Repeat until notified
   */
  private class TriggerRound implements Runnable {

    @Override
    public void run() {
      while( running ) {
        
        // wait until there is something to wait for
        synchronized( runner ) {
          // If interrupted, the flag is restored and the loop exits only when disposed.
          if( map.isEmpty() ) {
            try {
              runner.wait();
            } catch( Throwable t ) {
              Thread.currentThread().interrupt();
              if( !running ) return;
            }
          }
        }
        
        // Processing time is subtracted from the frame interval below.
        final long startTime = System.nanoTime();
        
        // The map may have been emptied by a cancel after waking.
        if( !map.isEmpty() ) {
        
          // Capture the points of interest, their original color and their target
          ArrayList<java.awt.Point> pointsToCheck = new ArrayList<>( map.size() );
          ArrayList<Short> originalColors = new ArrayList<>( map.size() );
          ArrayList<TriggerListener> listeners = new ArrayList<>( map.size() );
          
          // Three parallel lists keep the same index for point, original color and listener.
          for( Map.Entry<TriggerListener, PointColor> entry : map.entrySet() ) {
            pointsToCheck.add( entry.getValue().point );
            originalColors.add( entry.getValue().originalColor );
            listeners.add( entry.getKey() );
          }
          final short[] currentColors = checkColorAtPoints( pointsToCheck.toArray( new java.awt.Point[pointsToCheck.size()] ) );
          if( null == currentColors ) {
            // A stopped camera ends the runner for good; isActive then stays false.
            running = false;
            return;
          }

          // Have the colors reached their goals yet?
          for( int i = 0; i < currentColors.length; ++i ) {

            if( thresholdReached( originalColors.get( i ), currentColors[i] ) ) {

              TriggerListener listener = listeners.get( i );
              synchronized( map ) {
                // The callback runs on the runner thread while holding the map lock, so cancel
                // calls from other threads wait until it returns. One-shot: the entry is removed
                // before the call, so a registration made in or after the callback stays.
                if( null != listener && null != map.remove( listener ) ) listener.triggerFired();
              }
            }
          }
        }
        
        try {
          int fps = camera.get_fps();
          // Guard against zero or negative frame rates
          if( fps < 1 ) fps = 1;
          // At 30 fps with 5 ms spent, this sleeps 33 - 5 = 28 ms.
          int msToSleep = 1000 / fps - (int) ((System.nanoTime() - startTime) / 1000000L );
          Thread.sleep( Math.max( msToSleep, 0 ) );
        } catch( Throwable t ) { Thread.currentThread().interrupt(); }
      }
    }    
  }
  
  /**
   * Original 32 is 95 from 127, so it fires only when the current value differs by more than 95;
   * original 127 fires on any change.
   */
  private boolean thresholdReached( short originalColor, short currentColor ) {
    return
        // Moved farther from the original than the original is from mid-gray
        ( Math.abs( originalColor - currentColor ) > Math.abs( originalColor - 0x7F ) );
  }
}
