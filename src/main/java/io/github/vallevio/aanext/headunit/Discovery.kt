/*
 * Builds the service discovery reply for Android Auto, offering five services whose ids are the
 * channel numbers from Aap: driving-status and night sensors, an H.264 video sink, a touchscreen,
 * a system-audio PCM sink and a PCM microphone source. The video entry carries the margins and
 * density computed by Geometry, so the phone keeps its UI inside the visible part of the picture.
 * The audio formats are taken from AudioSink.SYSTEM_FORMAT and MicSource.FORMAT, so what is
 * offered matches what those classes play and capture. The vehicle identity strings are set both
 * on the response and in its HeadUnitInfo.
 */
package io.github.vallevio.aanext.headunit

import io.github.vallevio.aanext.headunit.proto.Common
import io.github.vallevio.aanext.headunit.proto.Control
import io.github.vallevio.aanext.headunit.proto.Media
import io.github.vallevio.aanext.headunit.proto.Sensors

// ServiceDiscoveryResponse: the channels we offer to Android Auto.
object Discovery {
  private const val VEHICLE_ID = "aanext-phone-screen"
  private const val MAKE = "AA Next"
  private const val MODEL = "Phone screen"
  private const val YEAR = "2026"
  private const val VEHICLE_TYPE_CAR = 1

  fun response(geometry: Geometry): Control.ServiceDiscoveryResponse {
    // Only one video configuration is offered: 1280x720 at 30 frames per second. This is the same
    // size Geometry always uses for videoWidth and videoHeight.
    val videoSink =
      Control.Service.MediaSinkService.newBuilder()
        .setAvailableType(Media.MediaCodecType.MEDIA_CODEC_VIDEO_H264_BP)
        .setAudioType(Media.AudioStreamType.NONE)
        .setAvailableWhileInCall(true)
        .addVideoConfigs(
          Control.Service.MediaSinkService.VideoConfiguration.newBuilder()
            .setCodecResolution(Control.Service.MediaSinkService.VideoConfiguration.VideoCodecResolutionType._1280x720)
            .setFrameRate(Control.Service.MediaSinkService.VideoConfiguration.VideoFrameRateType._30)
            .setMarginWidth(geometry.marginWidth)
            .setMarginHeight(geometry.marginHeight)
            .setDensity(geometry.density)
            .setVideoCodecType(Media.MediaCodecType.MEDIA_CODEC_VIDEO_H264_BP)
        )

    return Control.ServiceDiscoveryResponse.newBuilder()
      .addServices(
        Control.Service.newBuilder().setId(Aap.CH_SENSOR)
          .setSensorSourceService(
            Control.Service.SensorSourceService.newBuilder()
              .addSensors(sensor(Sensors.SensorType.DRIVING_STATUS))
              .addSensors(sensor(Sensors.SensorType.NIGHT))
          )
      )
      .addServices(
        Control.Service.newBuilder().setId(Aap.CH_VIDEO)
          .setMediaSinkService(videoSink)
      )
      .addServices(
        Control.Service.newBuilder().setId(Aap.CH_INPUT)
          .setInputSourceService(
            Control.Service.InputSourceService.newBuilder()
              .setTouchscreen(
                Control.Service.InputSourceService.TouchConfig.newBuilder()
                  .setWidth(geometry.videoWidth)
                  .setHeight(geometry.videoHeight)
              )
          )
      )
      .addServices(
        Control.Service.newBuilder().setId(Aap.CH_SYSTEM_AUDIO)
          .setMediaSinkService(
            Control.Service.MediaSinkService.newBuilder()
              .setAvailableType(Media.MediaCodecType.MEDIA_CODEC_AUDIO_PCM)
              .setAudioType(Media.AudioStreamType.SYSTEM)
              .addAudioConfigs(AudioSink.SYSTEM_FORMAT)
          )
      )
      .addServices(
        Control.Service.newBuilder().setId(Aap.CH_MIC)
          .setMediaSourceService(
            Control.Service.MediaSourceService.newBuilder()
              .setType(Media.MediaCodecType.MEDIA_CODEC_AUDIO_PCM)
              .setAudioConfig(MicSource.FORMAT)
          )
      )
      .setMake(MAKE)
      .setModel(MODEL)
      .setYear(YEAR)
      .setVehicleId(VEHICLE_ID)
      .setDriverPosition(Control.DriverPosition.DRIVER_POSITION_LEFT)
      .setHeadUnitMake(MAKE)
      .setHeadUnitModel(MODEL)
      .setHeadUnitSoftwareBuild("1")
      .setHeadUnitSoftwareVersion("1.0")
      .setCanPlayNativeMediaDuringVr(false)
      .setDisplayName(MODEL)
      .setHeadunitInfo(
        Common.HeadUnitInfo.newBuilder()
          .setMake(MAKE).setModel(MODEL).setYear(YEAR).setVehicleId(VEHICLE_ID)
          .setHeadUnitMake(MAKE).setHeadUnitModel(MODEL)
          .setHeadUnitSoftwareBuild("1").setHeadUnitSoftwareVersion("1.0")
          .setVehicleType(VEHICLE_TYPE_CAR)
      )
      .build()
  }

  /**
   * Returns the builder without building it, because the protobuf addSensors overload accepts a
   * builder and builds it there.
   */
  private fun sensor(type: Sensors.SensorType) =
    Control.Service.SensorSourceService.Sensor.newBuilder().setType(type)
}
